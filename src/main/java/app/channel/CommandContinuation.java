/*
 * Holds the suspended state of CommandChannel2.submitCommand: the command, its
 * CompletableDeferred, a Priority session and a step label stay in fields between suspensions, and
 * invokeSuspend saves the value it is resumed with in result before calling submitCommand again
 * with this object.
 */
package app.channel;

import kotlinx.coroutines.CompletableDeferred;
import com.example.paimalink.camera.command.PtpCommand;
import camera.ptp.Priority;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CommandContinuation extends ContinuationImpl {
    public PtpCommand command;
    public CompletableDeferred block;
    public int label;
    public final CommandChannel2 outer;
    public Object result;
    public Priority session;

    public CommandContinuation(CommandChannel2 commandChannel2, ContinuationImpl continuation) {
        super(continuation);

        this.outer = commandChannel2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flag the call as a resumption before re-entering the suspend function.
        this.label |= Integer.MIN_VALUE;
        return this.outer.submitCommand(null, null, this);
    }
}
