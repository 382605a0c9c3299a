/*
 * Lets code that Spring does not manage fetch Spring beans. Spring calls setApplicationContext
 * when it creates this component, and the context is stored in a static field that getBean reads.
 */
package de.galvevel.workbench;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class BeanProvider implements ApplicationContextAware {
	private static ApplicationContext applicationContext;
	
    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
      throws BeansException {
        BeanProvider.applicationContext = applicationContext;
    }
    
    /**
     * Returns false until Spring has injected the context, so callers can check it before calling
     * getBean.
     */
    public static boolean isReady() {
    	return (applicationContext != null);
    }
    
    /**
     * Precondition: the context must be set first, otherwise the static field is null and this
     * call throws a NullPointerException.
     */
    public static <T> T getBean(@NonNull final Class<T> tClass) {
      return applicationContext.getBean(tClass);
    }

}
