/* Stand-in for the maker's library class de.galvevel.datasqill.entity.config.ReadConfigDataRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.config;

/**
 * Request payload of READ_CONFIG_DATA: the four config keys, null meaning any.
 */
public class ReadConfigDataRequestPayload {

    private String key1;
    private String key2;
    private String key3;
    private String key4;

    public ReadConfigDataRequestPayload() {
    }

    public ReadConfigDataRequestPayload(String key1, String key2, String key3, String key4) {
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.key4 = key4;
    }

    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        this.key1 = key1;
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        this.key2 = key2;
    }

    public String getKey3() {
        return key3;
    }

    public void setKey3(String key3) {
        this.key3 = key3;
    }

    public String getKey4() {
        return key4;
    }

    public void setKey4(String key4) {
        this.key4 = key4;
    }
}
