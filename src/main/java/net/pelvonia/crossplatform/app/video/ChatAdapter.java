/*
 * A ListView adapter over a chat list that it shares with its creator rather than copies.
 * addMessage appends to that same list and tells the view to redraw. getView renders each entry as
 * a white TextView holding the sender, a separator and the text.
 */
package net.pelvonia.crossplatform.app.video;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each chat line as "sender：message".
 */
public class ChatAdapter extends BaseAdapter {

    private final Context context;
    private final List<ChatMessage> messages;

    public ChatAdapter(Context context, List<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    /**
     * Adding to the list without this method would leave the view unaware of the change; call it
     * on the main thread, since it triggers a redraw.
     */
    public void addMessage(ChatMessage message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, which holds while messages are only appended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView, so rows need no layout inflation.
        TextView line = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        line.setTextColor(Color.WHITE);
        ChatMessage message = getItem(position);
        line.setText(message.getSender() + "：" + message.getMessage());
        return line;
    }
}
