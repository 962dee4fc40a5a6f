package com.nordabex.velvetor.chat.model;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.stfalcon.chatkit.messages.MessageInput;
import com.nordabex.velvetor.chat.handlers.XTChatStateHandler;

import org.jxmpp.jid.EntityBareJid;

/**
 * The chat input bar. Once init has been called, typing sends chat states to the receiver
 * through XTChatStateHandler: composing on the first keystroke, paused after 3 s without typing.
 */
public class XTMessageInput extends MessageInput {
    private XTChatStateHandler chatStateHandler;

    public XTMessageInput(Context context) {
        super(context);
    }

    public XTMessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XTMessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the typing notifications to this receiver. A second call replaces the receiver; the
     * text watcher is added only once.
     */
    public void init(EntityBareJid receiver) {
        boolean firstInit = chatStateHandler == null;
        chatStateHandler = new XTChatStateHandler(receiver);
        if (!firstInit) {
            return;
        }
        getInputEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // As in ChatKit, the send button follows the text: it is enabled again by typing
                // after disableMessageSendButton.
                messageSendButton.setEnabled(s.length() > 0);
                chatStateHandler.sendChatState(s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Used while the chat connection is down.
     */
    public void disableMessageSendButton() {
        messageSendButton.setEnabled(false);
    }
}
