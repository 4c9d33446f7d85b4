// Stand-in for the uni-app/Weex host type com.taobao.weex.annotation.JSMethod: marks a module method
// as callable from JavaScript (the host is not rebuilt here).
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Only uiThread is declared here, whereas the Weex annotation also has an alias element.
     */
    boolean uiThread() default true;
}
