/*
 * A Spring scheduling trigger that fires a task exactly once, at an instant fixed when the trigger
 * is built.
 */
package software.pritanor.tcp.server.connection;

import java.time.Instant;
import java.util.Date;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;

// Do it once and forget
class OneShotTrigger implements Trigger {

    private Date scheduledExecutionTime;

    OneShotTrigger(long delayMillis) {
        // The delay counts from construction, so 5000 gives a run about five seconds after `new`.
        this.scheduledExecutionTime = Date.from(Instant.now().plusMillis(delayMillis));
    }

    @Override
    public Date nextExecutionTime(TriggerContext triggerContext) {
        // The first call hands out the stored time and clears it, so the second call returns null,
        // which ends the schedule.
        if (scheduledExecutionTime == null) {
            return null;
        }
        Date nextExecutionTime = scheduledExecutionTime;
        scheduledExecutionTime = null;
        return nextExecutionTime;
    }
}
