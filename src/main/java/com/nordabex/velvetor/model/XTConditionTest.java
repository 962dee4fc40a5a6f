/*
 * Derives a condition key and label from a displayed label string: the localized new label maps to
 * key 0, and anything else maps to the used label with key 1.
 */
package com.nordabex.velvetor.model;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;

public class XTConditionTest {

           public int key;

           public String value;

           /**
            * Any input that is not an exact, case-sensitive match of the new label falls to used,
            * including null, since equals(null) is false. Returns this so the call can be chained
            * after construction.
            */
           public XTConditionTest initWithValue(String valueObj){
               boolean cond = VelveTorApplication.getAppContext().getResources().getString(R.string.new_str).equals(valueObj);
               if(cond){
                   value = VelveTorApplication.getAppContext().getResources().getString(R.string.new_str);
                   key = 0;
               }else{
                   value = VelveTorApplication.getAppContext().getResources().getString(R.string.used_str);
                   key = 1;
               }

               return this;
           }


           public enum AdConditionState{
               AdConditionNew,
               AdConditionUsed
           }


           public int geKey(){
            return key;
           }

           public String getValue(){
            return value;
           }

}
