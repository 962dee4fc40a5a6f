package com.nordabex.velvetor.dynamic_link;

// Base for the actions performed when a dynamic link is opened.
public abstract class XTDynamicLink {

    /**
     * Performs the link's action. XTDynamicLinkAds expects its data through setData before this
     * call.
     */
    public abstract void run();
}
