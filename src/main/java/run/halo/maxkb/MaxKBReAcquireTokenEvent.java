package run.halo.maxkb;

import org.springframework.context.ApplicationEvent;

/**
 * Asks MaxKBConfigGetterImpl to log in to MaxKB again, after MaxKB refused the token.
 */
public class MaxKBReAcquireTokenEvent extends ApplicationEvent {
    public MaxKBReAcquireTokenEvent(Object source) {
        super(source);
    }
}
