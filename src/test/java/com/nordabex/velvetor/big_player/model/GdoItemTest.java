package com.nordabex.velvetor.big_player.model;

import static org.junit.Assert.assertEquals;

import com.nordabex.velvetor.model.XTImageUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GdoItemTest {

    /** An item written to JSON and read back (as it travels between screens) keeps its picture. */
    @Test
    public void anItemWrittenAndReadBackKeepsItsImage() throws Exception {
        GdoItem item = new GdoItem(new JSONObject("{\"id\": 2, \"name\": \"Lavatrice 9 kg\", \"image_url\": {"
                + "\"default\": {\"href\": \"http://127.0.0.1/d.png\"}, \"thumb\": {\"href\": \"http://127.0.0.1/t.png\"},"
                + "\"medium\": {\"href\": \"http://127.0.0.1/m.png\"}}}"));
        GdoItem back = new GdoItem(item.toJSON());
        assertEquals("http://127.0.0.1/t.png", back.image_url.getImageUrl(XTImageUrls.Size.THUMB));
    }

    /** ... and the campaign it came from, with the price parsed after it. */
    @Test
    public void anItemWrittenAndReadBackKeepsItsCampaignAndPrice() throws Exception {
        GdoItem item = new GdoItem(new JSONObject("{\"id\": 2, \"name\": \"Lavatrice 9 kg\", \"price\": 299.0,"
                + "\"source_campaign\": {\"id\": 7, \"name\": \"Estate\"}}"));
        GdoItem back = new GdoItem(item.toJSON());
        assertEquals(Long.valueOf(7), back.source_campaign.id);
        assertEquals(Double.valueOf(299.0), back.price);
    }
}
