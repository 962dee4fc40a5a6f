package com.nordabex.velvetor.model;

import android.content.res.Resources;

import com.nordabex.velvetor.R;

/**
 * Key and value pair for an ad condition. Key 0 pairs with the new_str label and key 1 with
 * used_str.
 */
public class XTConditionTest {

           public int key;

           public String value;

           public XTConditionTest initWithValue(String valueObj){
               // Only an exact match with the new_str text counts as new; any other input is
               // treated as used.
               boolean cond = Resources.getSystem().getString(R.string.new_str).equals(valueObj);
               if(cond){
                   value = Resources.getSystem().getString(R.string.new_str);
                   key = 0;
               }else{
                   value = Resources.getSystem().getString(R.string.used_str);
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
