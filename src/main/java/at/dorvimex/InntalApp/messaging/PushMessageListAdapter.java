/*
 * Shows a list of push messages in a RecyclerView, one view_cardmessage card per message, each
 * with its formatted sent date and its text. The list is held as given, so item count and content
 * follow whatever the caller later puts in that list. The date pattern can be changed at runtime,
 * which rebuilds the formatter.
 */
package at.dorvimex.InntalApp.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.dorvimex.InntalApp.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class PushMessageListAdapter extends RecyclerView.Adapter<PushMessageListAdapter.ViewHolder> {

    private String dateFormat = "dd.MM.yyyy HH:mm";
    private SimpleDateFormat sdf = null;

    private Context context = null;
    private List<PushMessage> messageList = null;

    public PushMessageListAdapter(Context context, List<PushMessage> messageList) {
        this.context = context;
        this.messageList = messageList;
        this.sdf = new SimpleDateFormat(this.dateFormat);
    }

    /**
     * Looks up the two text views once per card so binding does not have to search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView msgDateView = null;
        TextView msgTextView = null;

        public ViewHolder(View itemView) {
            super(itemView);
            msgDateView = itemView.findViewById(R.id.msgDate);
            msgTextView = itemView.findViewById(R.id.msgText);
        }
    }

    /**
     * Rows that are already bound keep their old date text until they are bound again.
     */
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; this.sdf = new SimpleDateFormat(this.dateFormat); }
    public String getDateFormat() { return(this. dateFormat); }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the card itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cardmessage, parent, false);
        return(new ViewHolder(view));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView msgDateView = holder.msgDateView;
        TextView msgTextView = holder.msgTextView;

        // The position indexes the shared list directly, so the list must not shrink between the
        // count being read and the binding.
        PushMessage msg = this.messageList.get(position);

        // Only the date and the text are shown; the subject and the read flag are not displayed.
        msgDateView.setText(sdf.format(msg.getDateSent()));
        msgTextView.setText(msg.getText());
    }

    @Override
    public int getItemCount() {
        return this.messageList.size();
    }

}
