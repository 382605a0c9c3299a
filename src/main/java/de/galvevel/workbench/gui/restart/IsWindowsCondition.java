/*
 * Spring condition that lets a bean or configuration register only when OSInfo reports Windows,
 * ignoring the context and annotation metadata.
 */
package de.galvevel.workbench.gui.restart;

import de.galvevel.workbench.os.OSInfo;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class IsWindowsCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return OSInfo.isWindows();
    }
}
