/*
 * Holds a seller id field; its constructor ignores the given deal.
 */
package com.nordabex.velvetor.model;

public class XTActionWithDeal
    {
        public int sellerPrivateID;

        public XTActionWithDeal(XTDeal deal) {

        }

    }
