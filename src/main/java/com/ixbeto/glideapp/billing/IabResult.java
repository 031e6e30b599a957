/*
 * Wraps a billing response code with readable text; only code 0 counts as success.
 */
package com.ixbeto.glideapp.billing;

    public class IabResult {
        int code;
        String message;

    public IabResult(int response, String message) {
            this.code = response;
            // A null or blank message yields the code's description alone; otherwise the
            // description is appended, so "Timeout" becomes "Timeout (response: <description>)".
            if ((message == null) || (message.trim().length() == 0)) {
                this.message = IabHelper.getResponseDesc(response);
            } else {
                this.message = new StringBuilder(message).append(" (response: ").append(IabHelper.getResponseDesc(response)).append(")").toString();
            }
        }

        public boolean isFailure() {
        return (!isSuccess());
        }

        public boolean isSuccess() {
        return (this.code == 0);
        }

        @Override
        public String toString() {
        return new StringBuilder("IabResult: ").append(message).toString();
        }
    }
