/*
 * Holds the details of a failed mediation step as passed to MediationService.Listener: a status, a
 * numeric code, a reference id and a message, all fixed at construction.
 */
package com.dordenix.aether.plugin.mediation;

public class MediationError {

    private final int mStatus;
    private final long mCode;
    private final String mRefId;
    private final String mMsg;

    public MediationError(int status, long code, String refId, String msg) {
        mStatus = status;
        mCode = code;
        mRefId = refId;
        mMsg = msg;
    }

    public int getStatus() {
        return mStatus;
    }

    public long getCode() {
        return mCode;
    }

    public String getRefId() {
        return mRefId;
    }

    public String getMsg() {
        return mMsg;
    }
}
