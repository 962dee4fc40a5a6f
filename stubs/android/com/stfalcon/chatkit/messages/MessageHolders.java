// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chooses and creates the holder for each list item. View types are positive for incoming and
 * negative for outgoing messages (the message's user id equals the sender id): 1 text, 2 image,
 * 10 + type for a registered content type; 0 is the Date header. A layout of 0 means a view built
 * in code. Holders are created through their (View, Object payload) constructor; they
 * find their views by the id names messageText, messageTime, image and messageUserAvatar.
 */
public class MessageHolders {
    private static final int DATE = 0, TEXT = 1, IMAGE = 2, CONTENT = 10;

    private final Map<Integer, Class<? extends ViewHolder>> holderClasses = new HashMap<>();
    private final Map<Integer, Integer> layouts = new HashMap<>();
    private final Map<Byte, ContentChecker> contentTypes = new LinkedHashMap<>();

    public MessageHolders() {
        config(DATE, DateHeaderViewHolder.class, 0);
        config(TEXT, IncomingTextMessageViewHolder.class, 0);
        config(-TEXT, OutcomingTextMessageViewHolder.class, 0);
        config(IMAGE, IncomingImageMessageViewHolder.class, 0);
        config(-IMAGE, OutcomingImageMessageViewHolder.class, 0);
    }

    private MessageHolders config(int viewType, Class<? extends ViewHolder> holder, int layout) {
        holderClasses.put(viewType, holder);
        layouts.put(viewType, layout);
        return this;
    }

    public MessageHolders setIncomingTextConfig(Class<? extends ViewHolder> holder, int layout) {
        return config(TEXT, holder, layout);
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends ViewHolder> holder, int layout) {
        return config(-TEXT, holder, layout);
    }

    public MessageHolders setIncomingImageConfig(Class<? extends ViewHolder> holder, int layout) {
        return config(IMAGE, holder, layout);
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends ViewHolder> holder, int layout) {
        return config(-IMAGE, holder, layout);
    }

    /** Messages for which the checker says yes for this type use these holders (first match wins). */
    public MessageHolders registerContentType(byte type, Class<? extends ViewHolder> incomingHolder, int incomingLayout,
                                              Class<? extends ViewHolder> outcomingHolder, int outcomingLayout,
                                              ContentChecker contentChecker) {
        // ChatKit throws IllegalArgumentException for content type 0; this stub accepts it and
        // maps it to view type 10.
        contentTypes.put(type, contentChecker);
        config(CONTENT + (type & 0xff), incomingHolder, incomingLayout);
        return config(-(CONTENT + (type & 0xff)), outcomingHolder, outcomingLayout);
    }

    @SuppressWarnings("unchecked")
    int getViewType(Object item, String senderId) {
        if (!(item instanceof IMessage)) return DATE;
        IMessage message = (IMessage) item;
        boolean outgoing = message.getUser() != null && senderId != null && senderId.equals(message.getUser().getId());
        int type = TEXT;
        for (Map.Entry<Byte, ContentChecker> ct : contentTypes.entrySet()) {
            if (ct.getValue().hasContentFor(message, ct.getKey())) {
                type = CONTENT + (ct.getKey() & 0xff);
                break;
            }
        }
        if (type == TEXT && message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null) { type = IMAGE; }
        return outgoing ? -type : type;
    }

    ViewHolder getHolder(ViewGroup parent, int viewType) {
        Class<? extends ViewHolder> holder = holderClasses.get(viewType);
        int layout = layouts.get(viewType);
        // Default holders get a LinearLayout built in code by defaultView, not ChatKit's bundled
        // XML layouts, and no list style is applied.
        View view = layout != 0
                ? LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)
                : defaultView(parent.getContext(), viewType);
        try {
            // Only the (View, Object) constructor is tried. ChatKit falls back to a single View
            // constructor, so a holder that has only that one fails here with
            // IllegalStateException.
            Constructor<? extends ViewHolder> constructor = holder.getDeclaredConstructor(View.class, Object.class);
            constructor.setAccessible(true);
            return constructor.newInstance(view, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create holder " + holder.getName(), e);
        }
    }

    /** Wires selection, image loader, click listeners and the date formatter, then calls onBind. */
    @SuppressWarnings("unchecked")
    protected void bind(ViewHolder holder, Object item, boolean isSelected, ImageLoader imageLoader,
                        View.OnClickListener onMessageClickListener, View.OnLongClickListener onMessageLongClickListener,
                        DateFormatter.Formatter dateHeadersFormatter,
                        SparseArray<MessagesListAdapter.OnMessageViewClickListener> clickListenersArray) {
        if (holder instanceof BaseMessageViewHolder) {
            ((BaseMessageViewHolder) holder).imageLoader = imageLoader;
            holder.itemView.setSelected(isSelected);
        } else if (holder instanceof DateHeaderViewHolder) {
            ((DateHeaderViewHolder) holder).formatter = dateHeadersFormatter;
        }
        if (item instanceof IMessage) {
            if (onMessageClickListener != null) holder.itemView.setOnClickListener(onMessageClickListener);
            if (onMessageLongClickListener != null) holder.itemView.setOnLongClickListener(onMessageLongClickListener);
            for (int i = 0; clickListenersArray != null && i < clickListenersArray.size(); i++) {
                View target = holder.itemView.findViewById(clickListenersArray.keyAt(i));
                MessagesListAdapter.OnMessageViewClickListener listener = clickListenersArray.valueAt(i);
                if (target != null) target.setOnClickListener(v -> listener.onMessageViewClick(v, (IMessage) item));
            }
        }
        holder.onBind(item);
    }

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    /** Common part of message holders: payload, time and the (optional) user avatar. */
    abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {
        protected TextView time;
        final Object payload;
        ImageLoader imageLoader;
        private final ImageView userAvatar;

        BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
            time = find(itemView, "messageTime");
            userAvatar = find(itemView, "messageUserAvatar");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            // ChatKit hides the avatar view when there is no loader or avatar URL; this stub
            // leaves it as laid out and also tries an avatar on outgoing holders.
            if (userAvatar != null && imageLoader != null && message.getUser() != null && message.getUser().getAvatar() != null) {
                imageLoader.loadImage(userAvatar, message.getUser().getAvatar(), null);
            }
        }
    }

    abstract static class TextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        private final TextView text;

        TextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            text = find(itemView, "messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) text.setText(message.getText());
        }
    }

    abstract static class ImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        private final ImageView image;

        ImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = find(itemView, "image");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null && message.getImageUrl() != null) {
                imageLoader.loadImage(image, message.getImageUrl(), getPayloadForImageLoader(message));
            }
        }

        /** Passed to the ImageLoader with the url; by default the holder's payload. */
        protected Object getPayloadForImageLoader(MESSAGE message) { return payload; }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends TextMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView, Object payload) { super(itemView, payload); }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends TextMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView, Object payload) { super(itemView, payload); }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends ImageMessageViewHolder<MESSAGE> {
        public IncomingImageMessageViewHolder(View itemView, Object payload) { super(itemView, payload); }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends ImageMessageViewHolder<MESSAGE> {
        public OutcomingImageMessageViewHolder(View itemView, Object payload) { super(itemView, payload); }
    }

    static class DateHeaderViewHolder extends ViewHolder<java.util.Date> {
        private final TextView text;
        DateFormatter.Formatter formatter;

        DateHeaderViewHolder(View itemView, Object payload) {
            super(itemView);
            text = find(itemView, "messageText");
        }

        @Override
        public void onBind(java.util.Date date) {
            // With no formatter set, the locale's default date format is used, while ChatKit falls
            // back to its own day-month-year template.
            if (text != null) text.setText(formatter != null ? formatter.format(date) : DateFormat.getDateInstance().format(date));
        }
    }

    /** Finds a view by resource id name (app layouts) or, failing that, by tag (code-built views). */
    @SuppressWarnings("unchecked")
    static <V extends View> V find(View root, String name) {
        Context c = root.getContext();
        int id = c.getResources().getIdentifier(name, "id", c.getPackageName());
        View v = id != 0 ? root.findViewById(id) : null;
        return (V) (v != null ? v : root.findViewWithTag(name));
    }

    private static View defaultView(Context c, int viewType) {
        int pad = Math.round(8 * c.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.setGravity(viewType == DATE ? Gravity.CENTER_HORIZONTAL : viewType < 0 ? Gravity.END : Gravity.START);
        box.setPadding(pad, pad / 2, pad, pad / 2);
        if (Math.abs(viewType) == IMAGE) {
            ImageView image = new ImageView(c);
            image.setTag("image");
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            box.addView(image, new LinearLayout.LayoutParams(pad * 25, pad * 25));
        } else {
            TextView text = new TextView(c);
            text.setTag("messageText");
            box.addView(text);
        }
        if (viewType != DATE) {
            TextView time = new TextView(c);
            time.setTag("messageTime");
            box.addView(time);
        }
        return box;
    }
}
