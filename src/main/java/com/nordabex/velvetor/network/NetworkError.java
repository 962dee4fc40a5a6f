/*
 * Describes a failed request by HTTP status, message, server detail and an app internal code. When
 * built from a VolleyError, it reads the status and the JSON body's detail and code, using status
 * 666 when no response arrived. The no-argument form marks local failures with status -1. A body
 * code of 100 also switches the app into its blocked version state while the error is being
 * constructed.
 */
package com.nordabex.velvetor.network;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.nordabex.velvetor.version_control.XTVersionControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkError {
    private int status;
    private String detail;
    private String message;
    private JSONArray detailArray;
    private static final String NO_NETWORK_MESSAGE = "Not have network";
    private static final int NO_NETWORK_STATUS = 666;
    private static final String DEFAULT_MESSAGE = "Erorr couldn't be determined";
    /**
     * Stays -1 when no body was parsed; a parsed body without a code field sets it to 0 through
     * optInt.
     */
    private int internalCode = -1; //Default

    /**
     * Creates a new error without an internal code.
     * @param status the HTTP status of the error.
     * @see NetworkError#setInternalCode(int)
     */
    public NetworkError(int status) {
        this.status = status;
    }

    NetworkError(VolleyError error) {
        NetworkResponse ntResp = error.networkResponse;

        //Handle no network case
        if (ntResp == null) {
            Log.e("CONNECTION", NO_NETWORK_MESSAGE);
            this.status = NO_NETWORK_STATUS;
            message = NO_NETWORK_MESSAGE;
            return;
        }

        // Decoded with the platform default charset.
        String json = new String(ntResp.data);
        try {
            JSONObject jObject = new JSONObject(json);
            // optString gives an empty string when detail is missing, and the array's text when
            // detail is an array. Both fields can therefore be set at once, and hasDetail is then
            // true.
            detail = jObject.optString("detail");
            detailArray = jObject.optJSONArray("detail");
            internalCode = jObject.optInt("code");
            // Marks the version as not OK and saves BLOCK. It then updates the version dialog if
            // one is showing, or creates one otherwise.
            if(internalCode == 100)
            {
                Client.isVersionOK = false;
                XTVersionControl.getInstance().saveVersionControlInSharedPreferences("BLOCK");
                if (XTVersionControl.getInstance().isVersionDialogOnScreen()){
                    XTVersionControl.getInstance().handleDialogCases();
                }else{
                    XTVersionControl.getInstance().createVersionDialog("BLOCK");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.status = ntResp == null ? -1 :  ntResp.statusCode;
        this.message = ntResp == null ? DEFAULT_MESSAGE : error.getLocalizedMessage();
    }

    NetworkError() {
        this(DEFAULT_MESSAGE);
    }

    /**
     * Creates an instance
     * @param message the message to show.
     */
    private NetworkError(String message) {
        //Default status of unsuccessful request
        status = -1;
        this.message = message;
    }

    public int getHttpStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the message of the first detail entry. That is an empty string if the entry has no
     * message key, and null when the detail array is absent or empty.
     */
    public String getDetailArrayMessage(){
        if(detailArray != null && detailArray.length() > 0){
                JSONObject obj = detailArray.optJSONObject(0);
                return obj.optString("message");
        }else {
            return null;
        }
    }

    /**
     * True for the -1 status of locally created errors, but not for the 666 no-network case.
     */
    public boolean hasInvalidStatus() {
        return status == -1;
    }

    public boolean hasDetail() {
        return  detail != null;
    }

    public int getInternalCode() {
        return internalCode;
    }

    /**
     * Set internal code.
     * @param internalCode the app's internal error code.
     */
    public void setInternalCode(int internalCode) {
        this.internalCode = internalCode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
