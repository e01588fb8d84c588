// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.invoking;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IoTInvokingProperty {
    String value();

    IoTInvokingPropertyType type() default IoTInvokingPropertyType.DEFAULT;
}
