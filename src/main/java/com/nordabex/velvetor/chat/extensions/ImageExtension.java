package com.nordabex.velvetor.chat.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * Wraps one image file name in a media element of type image.
 */
public class ImageExtension implements ExtensionElement
{
    private final String imageName;

    private final String MEDIA_TAG = "media";

    /**
     * Constructs an image tag extension with the specified image.
     *
     * @param imageName the Image.
     */
    public ImageExtension(String imageName)
    {
        this.imageName = imageName;
    }

    /**
     * @return the xml representation of the image tag extension provider.
     */
    public CharSequence toXML(String enclosingNamespace)
    {
        // The name is inserted without escaping, so it must hold no XML special characters.
        // Example: "a.jpg" gives <media type='image'><filename>a.jpg</filename></media>.
        return "<" + MEDIA_TAG + " type='image'>"
                + "<filename>"
                + imageName
                + "</filename></" + MEDIA_TAG + ">";
    }

    public String getElementName() {
        return null;
    }

    public String getNamespace() {
        return null;
    }
}
