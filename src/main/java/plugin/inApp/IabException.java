package plugin.inApp;

/**
 * Thrown when a billing call answers with a failure.
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * The message is the result's message, already ending with the response code.
     */
    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
