/*
 * Turns an app internal error code into a user-facing message from the string resources of the
 * given context. Each listed code has its own string, except two: 4006 reuses the offer-expired
 * message, and 0 gets the generic error text. Any code not listed is treated as a programming
 * error and throws instead of returning a fallback.
 */
package com.nordabex.velvetor.network;

import android.content.Context;
import android.content.res.Resources;

import com.nordabex.velvetor.R;

/**
 * Simple helper class for assigning the proper error message based on App's internal codes.
 */
class ErrorMatcher {
    /**
     * Messages come from the passed context's resources, so they follow that context's
     * configuration. Example: match(ctx, 2002) returns the text of R.string.code_2002.
     */
    public static String match(Context context, int code){
        Resources resources = context.getResources();

        // Codes are grouped by thousands, but only the listed values in each group are known.
        // Neighbours such as 2005 or 8001 fall through to the default branch.
        switch (code){
            case 1001:
                return resources.getString(R.string.code_1001);
            case 1002:
                return resources.getString(R.string.code_1002);
            case 1003:
                return resources.getString(R.string.code_1003);
            case 1004:
                return resources.getString(R.string.code_1004);
            case 1005:
                return resources.getString(R.string.code_1005);
            case 1006:
                return resources.getString(R.string.code_1006);
            case 1007:
                return resources.getString(R.string.code_1007);
            case 1008:
                return resources.getString(R.string.code_1008);
            case 1009:
                return resources.getString(R.string.code_1009);
            case 1010:
                return resources.getString(R.string.code_1010);
            case 2001:
                return resources.getString(R.string.code_2001);
            case 2002:
                return resources.getString(R.string.code_2002);
            case 2003:
                return resources.getString(R.string.code_2003);
            case 2004:
                return resources.getString(R.string.code_2004);
            case 2008:
                return resources.getString(R.string.code_2008);
            case 3001:
                return resources.getString(R.string.code_3001);
            case 3002:
                return resources.getString(R.string.code_3002);
            case 3003:
                return resources.getString(R.string.code_3003);
            case 3004:
                return resources.getString(R.string.code_3004);
            case 4001:
                return resources.getString(R.string.code_4001);
            case 4002:
                return resources.getString(R.string.code_4002);
            case 4003:
                return resources.getString(R.string.code_4003);
            case 4004:
                return resources.getString(R.string.code_4004);
            case 4005:
                return resources.getString(R.string.code_4005);
            // There is no code_4006 string; this code shares the message used for expired offers.
            case 4006:
                return resources.getString(R.string.message_offer_expired);
            case 5001:
                return resources.getString(R.string.code_5001);
            case 5002:
                return resources.getString(R.string.code_5002);
            case 6001:
                return resources.getString(R.string.code_6001);
            case 6002:
                return resources.getString(R.string.code_6002);
            case 6003:
                return resources.getString(R.string.code_6003);
            case 6004:
                return resources.getString(R.string.code_6004);
            case 6005:
                return resources.getString(R.string.code_6005);
            case 7001:
                return resources.getString(R.string.code_7001);
            case 7002:
                return resources.getString(R.string.code_7002);
            case 7003:
                return resources.getString(R.string.code_7003);
            case 7004:
                return resources.getString(R.string.code_7004);
            case 7005:
                return resources.getString(R.string.code_7005);
            case 7006:
                return resources.getString(R.string.code_7006);
            case 8006:
                return resources.getString(R.string.code_8006);
            case 8007:
                return resources.getString(R.string.code_8007);
            case 8008:
                return resources.getString(R.string.code_8008);
            // 100 is the code that NetworkError answers by blocking the app version and that
            // ClientCallback keeps from onError.
            case 100:
                return resources.getString(R.string.code_100);
            // 0 is what NetworkError stores when the server body parses as JSON but has no code
            // field, because optInt falls back to 0.
            case 0:
                return resources.getString(R.string.generic_error);
            // NetworkError's default internal code of -1 is kept when there is no response or the
            // body is not JSON. That value lands here and throws, so callers need to check the
            // code before calling.
            default:
                throw new RuntimeException("Undefined network error: " + code);
        }
    }
}
