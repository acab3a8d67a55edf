/*
 * Wraps one ErrorType giving why an image could not be shown, with the type's text as the error
 * message.
 */
package com.nordenor.android.sdk.nativeads;

public class ImageDisplayError {

    public enum ErrorType {
        UNKNOWN("Unknown erro"),
        NETWORK("Network error"),
        VIEW_IS_NULL("View is null"),
        INCORRECT_IMAGE_PATH("Image path not correct");

        private String message;

        ErrorType(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    private ErrorType type;

    /**
     * Package-private, so only code in this package can create these errors.
     */
    ImageDisplayError(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }

    /**
     * Same text as the type's toString, so NETWORK gives "Network error".
     */
    public String getMessage() {
        return type.toString();
    }
}
