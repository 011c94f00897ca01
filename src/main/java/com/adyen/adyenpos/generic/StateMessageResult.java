/*
 * Pairs a tender state with a display message and an optional POS result code, and translates the
 * state into the listener's CompletedStatus. The message falls back to the state's enum name, and
 * the result code is set only through its setter after construction.
 */
package com.adyen.adyenpos.generic;

import com.adyen.library.TransactionListener.CompletedStatus;
import com.adyen.posregister.PosResultCode;
import com.adyen.posregister.TenderStates;
import com.adyen.util.Text;

public class StateMessageResult {

    private TenderStates tenderStates;
    private String message;
    private PosResultCode resultCode;

    /**
     * A non-empty message wins; otherwise the state's name is used, so (DECLINED, "") gives
     * "DECLINED". With a null state and an empty or null message, the message stays null.
     */
    public StateMessageResult(TenderStates tenderState, String message) {
        super();
        this.tenderStates = tenderState;
        String msg = null;
        if (!Text.isEmptyOrNull(message)) {
            msg = message;
        } else {
            if (tenderState != null) {
                msg = tenderState.name();
            }
        }
        this.message = msg;
    }

    public TenderStates getTenderStates() {
        return tenderStates;
    }

    /**
     * Returns null when no state is set. APPROVED, DECLINED, CANCELLED, UNKNOWN and ERROR map to
     * the status of the same name, and any other TenderStates value falls through to ERROR.
     */
    public CompletedStatus getCompletedStatus() {
        CompletedStatus completedStatus = null;
        if (tenderStates != null) {
            switch (tenderStates) {
                case APPROVED:
                    completedStatus = CompletedStatus.APPROVED;
                    break;
                case DECLINED:
                    completedStatus = CompletedStatus.DECLINED;
                    break;
                case CANCELLED:
                    completedStatus = CompletedStatus.CANCELLED;
                    break;
                case UNKNOWN:
                    completedStatus = CompletedStatus.UNKNOWN;
                    break;
                case ERROR:
                    completedStatus = CompletedStatus.ERROR;
                    break;
                default:
                	completedStatus = CompletedStatus.ERROR;
                    break;
            }
        }
        return completedStatus;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format("StateMessageResult[tenderStates:%s, message:%s]", tenderStates, message);
    }

    public PosResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(PosResultCode resultCode) {
        this.resultCode = resultCode;
    }

}
