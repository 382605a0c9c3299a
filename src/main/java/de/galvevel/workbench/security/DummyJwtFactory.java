package de.galvevel.workbench.security;

import de.datasqill.security.jwt.JwtDomain;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Builds the unsigned JWT ({@code alg: none}) that the workbench hands to the datasqill servers in classic
 * mode, when no auth server issues tokens.
 * <p>
 * Claims: {@code sub} (user id), {@code iat}, {@code user} ({@code userId}, {@code firstName},
 * {@code lastName}), {@code permissions} (key {@code "ADMIN"} or transformation environment UUID, value
 * the user right ids) and {@code domains}.
 * </p>
 */
public final class DummyJwtFactory {

    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    private DummyJwtFactory() {
    }

    /**
     * @param userId id of the current user
     * @param firstName first name of the current user
     * @param lastName last name of the current user
     * @param permissions right ids per {@code "ADMIN"} or transformation environment UUID
     * @param domains transformation environments grouped by domain
     * @return the token in compact serialisation ({@code header.payload.})
     */
    public static String createToken(long userId, String firstName, String lastName, Map<String, Set<Long>> permissions,
            List<JwtDomain> domains) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", userId);
        user.put("firstName", firstName);
        user.put("lastName", lastName);

        Map<String, Set<Long>> sortedPermissions = new TreeMap<>();
        if (permissions != null) {
            permissions.forEach((key, rights) -> sortedPermissions.put(key, rights == null ? Set.of() : new TreeSet<>(rights)));
        }

        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", Long.toString(userId));
        claims.put("iat", Instant.now().getEpochSecond());
        claims.put("user", user);
        claims.put("permissions", sortedPermissions);
        claims.put("domains", domains == null ? List.of() : domains);

        return encode(Map.of("alg", "none", "typ", "JWT")) + "." + encode(claims) + ".";
    }

    private static String encode(Object value) {
        try {
            return ENCODER.encodeToString(MAPPER.writeValueAsString(value).getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot serialise JWT part", e);
        }
    }
}
