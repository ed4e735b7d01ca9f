// Stand-in for Branch's BranchError: an error message and code handed to the init callback.
package io.branch.referral;

public class BranchError {

    private final String errorMessage;
    private final int errorCode;

    public BranchError(String failMsg, int statusCode) {
        this.errorMessage = failMsg;
        this.errorCode = statusCode;
    }

    public String getMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
