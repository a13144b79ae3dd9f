/*
 * Backs a grid of chat rooms with a filterable RecyclerView adapter; each row shows the room name,
 * a nickname, an occupant count, an avatar and an online/offline icon. When a row is bound and
 * data is missing, background tasks fill it in. One sends a disco#info query over the shared
 * service connection to get the occupant count. The other downloads the room picture over HTTP
 * into Constants.PATH. Two static tables shared by every adapter instance remember the counts and
 * which rooms already had a download started, so rebinding does not repeat the work. Each row's
 * content view is tagged with its room, and a late task result is dropped if the row has been
 * recycled for another room.
 */
package org.jalsazo.android.room;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.ybq.android.spinkit.style.RotatingCircle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.Constants;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.vrvbnm.img;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;

public class GroupsGridAdapter extends RecyclerView.Adapter<GroupsGridAdapter.ViewHolder> implements Filterable {

    private ItemFilter mFilter = new ItemFilter();
    /**
     * Occupant count per room, filled by LoadOccupantCount and read on bind; a room present here
     * is not queried again until its entry is removed, as the avatar click does.
     */
    public static Hashtable<String, String> occupantCounts = new Hashtable<>();
    /**
     * Rooms whose picture download has already been started; only the key matters. Nothing in this
     * class removes entries, so a room gets at most one download attempt from here.
     */
    public static Hashtable<String, String> pictureTasks = new Hashtable<>();
    /**
     * Rows actually displayed; replaced by the filter's result, while original_items stays the
     * full list the filter searches.
     */
    private List<Groupx> filtered_items = new ArrayList<>();
    private List<Groupx> original_items = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private OnMoreButtonClickListener onMoreButtonClickListener;
    /**
     * Static so the static task classes can reach it; reassigned by every constructor call.
     */
    private static MelodyService service ;
    private Context ctx;


    /**
     * Both lists start as the same caller-owned list, so until a filter runs, changes the caller
     * makes to it show up on the next notify.
     */
    public GroupsGridAdapter(Context context, List<Groupx> items) {
        this.ctx = context;
        service = MelodyService.getInstance();
        this.original_items = items;
        this.filtered_items = items;

    }


    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_groups, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Groupx p = filtered_items.get(position);
        final String jid = p.room;


        holder.title.setText(p.room.replaceAll("@conference.chat.example", ""));
        // The room the row shows now; a task started for an earlier room writes nothing into it.
        holder.content.setTag(jid);
        holder.time.setText(p.nick);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreButtonClick(view, p);
            }
        });


      // A cached count is shown at once; otherwise a query starts and the spinner stays until the
      // task writes a result.
      if(! occupantCounts.containsKey(jid))
      {
          LoadOccupantCount countTask = new LoadOccupantCount(holder.content, jid, holder.secondBar);
          countTask.execute();
      } else {
          holder.content.setText(occupantCounts.get(jid));
          holder.content.setVisibility(View.VISIBLE);
          holder.secondBar.setVisibility(View.GONE);
      }




        // A picture already on disk is loaded directly; the timestamp signature gives Glide a new
        // cache key on every bind, so a file replaced by a later download is read afresh rather
        // than served from cache.
        if (new File(Constants.PATH+"/" + jid).exists()) {
            try {
                Glide
                        .with(ctx)
                        .load(new File(Constants.PATH+"/" + jid))
                        .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis())))
                        .into(holder.image);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        } else {
            // The first bind of a room without a file marks it and starts the download; later
            // binds, while it runs or after it ends without a file, show the default avatar.
            if(! pictureTasks.containsKey(jid)){

                // Marked before the task is posted, so a rebind in the meantime does not start a
                // second download.
                pictureTasks.put(jid, "");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadPictureTask pictureTask = new loadPictureTask(holder, jid);
                        pictureTask.execute();
                    }
                });



            } else {
                try {
                    Glide
                            .with(ctx)
                            .load(R.drawable.avatar_group)
                            .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)))
                            .into(holder.image);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }


        }



        // The online icon is shown only when the current account has joined this room.
        if(!service.getJoinedConferences(MelodyService.currentAccount).containsKey(jid)){
            holder.status.setImageResource(R.drawable.status_ofline);
        } else {
            holder.status.setImageDrawable(ctx.getResources().getDrawable(R.drawable.status_online));
        }


        holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row clicks are ignored until a listener is set.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, p, position);
                }
            }
        });


        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the cached count makes the next bind of this room query the server
                // again.
                occupantCounts.remove(jid);
                Rooms.dialogRoomDetails(p, ctx);

            }
        });

    }

    @Override
    public int getItemCount() {
        return filtered_items.size();
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on the room address; for example, the
            // constraint "Lob" matches a room "the-lobby".
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<Groupx> list = original_items;
            int count = list.size();
            final ArrayList<Groupx> nlist = new ArrayList<Groupx>(count);

            for (int i = 0; i < list.size(); i++) {

                if (constraint.length() > 0) {
                    Groupx item = list.get(i);
                    if (item.room.toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                } else {
                    nlist.add(list.get(i));
                }

            }

            // an empty search shows the live list again, so added and deleted rooms show
            results.values = constraint.length() > 0 ? nlist : list;
            // count is nlist's size in both branches, which equals the full list's size when the
            // constraint is empty.
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the displayed list is swapped and every row is rebound.
            filtered_items = (List<Groupx>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row_groups views once per inflated row. content holds the occupant count and
     * carries the room tag, secondBar is its spinner, and pictureProgress is the download spinner.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView content;
        public TextView time;
        public ImageView more;
        public img image;
        public LinearLayout lyt_parent;
        public ProgressBar secondBar;
        public ImageView status;
        private ProgressBar pictureProgress;

        public ViewHolder(View itemView) {
            super(itemView);
            more = (ImageView) itemView.findViewById(R.id.more);
            title = (TextView) itemView.findViewById(R.id.title);
            content = (TextView) itemView.findViewById(R.id.content);
            time = (TextView) itemView.findViewById(R.id.time);
            image = (img) itemView.findViewById(R.id.image);
            lyt_parent = (LinearLayout) itemView.findViewById(R.id.lyt_parentz);
            secondBar = (ProgressBar) itemView.findViewById(R.id.secondBar);
            status = (ImageView) itemView.findViewById(R.id.statusicon);
            pictureProgress = (ProgressBar) itemView.findViewById(R.id.progresso);
        }
    }


    public interface OnItemClickListener {
        void onItemClick(View view, Groupx obj, int pos);
    }

    public interface OnItemLongClickListener {
        void onItemClick(View view, Groupx obj, int pos);
    }

    public interface OnMoreButtonClickListener {
        void onItemClick(View view, Groupx obj, int itemId);
    }


    /**
     * Fetches one room's occupant count off the UI thread and writes it into the given views only
     * if they still belong to that room. With no connection it returns null, which leaves the
     * spinner showing and caches nothing, so the next bind retries. A missing or non-result reply
     * gives "?", which is cached.
     */
    private static class LoadOccupantCount extends AsyncTask<Void, Void, String> {

        private TextView countView;
        private String jid;
        private ProgressBar prog;
        private String cont = "";

        public LoadOccupantCount(TextView countView, String jid, ProgressBar prog) {
            this.countView = countView;
            this.jid = jid;
            this.prog = prog;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String count = null;
            String account = MelodyService.currentAccount;
            if (service.getConnection(account) != null) {


                // disco#info query; the reply carries the room's occupant count
                IQ infoQuery = new IQ() {
                    public String getChildElementXML() {
                        return "<query xmlns=\"http://jabber.org/protocol/disco#info\" />";
                    }
                };
                infoQuery.setPacketID("" + System.currentTimeMillis());
                infoQuery.setType(IQ.Type.GET);
                infoQuery.setTo(jid);

                // The collector is created before sending so a reply that arrives quickly is not
                // missed; it matches only packets carrying this query's ID.
                PacketCollector collector = service.getConnection(account).createPacketCollector(new PacketIDFilter(infoQuery.getPacketID()));


                try {
                    // A send failure is only logged; the wait below then times out and the count
                    // becomes "?".
                    service.getConnection(account).sendPacket(infoQuery);
                } catch (java.lang.IllegalStateException e) {
                    e.printStackTrace();
                }

                // Waits up to 2000 ms; cancel unregisters the collector from the connection in
                // either case.
                IQ result = (IQ) collector.nextResult(2000);
                collector.cancel();
                if (result != null && result.getType() == IQ.Type.RESULT) {
                    // Takes the text between the occupants field marker and the next closing value
                    // tag: a reply containing roominfo_occupants"><value>7</value> yields "7".
                    // Without the marker, parts has one element and the count becomes the empty
                    // string.
                    final String[] parts = result.toXML().split("var=\"muc#roominfo_occupants\"><value>");
                    count = (parts.length > 1 ? parts[1] : "").split("</value>")[0];
                } else {
                    count = "?";
                }


            } else {
                cont = "null";
                count = null;
            }

            return count;

        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query, so the spinner replaces any old text while
            // the query is pending.
            countView.setVisibility(View.GONE);
            prog.setVisibility(View.VISIBLE);

        }


        @Override
        protected void onPostExecute(String count) {

            // Hashtable rejects null values, hence the check before caching.
            if (count != null) {
                occupantCounts.put(jid, count);
            }
            // The tag check skips views that have been rebound to another room; the count is still
            // cached for when this room is bound again.
            if (count != null && jid.equals(countView.getTag())) {
                countView.setVisibility(View.VISIBLE);
                prog.setVisibility(View.GONE);
                countView.setText(count);
            }


        }

    }

    public void setOnMoreButtonClickListener(final OnMoreButtonClickListener onMoreButtonClickListener) {
        this.onMoreButtonClickListener = onMoreButtonClickListener;
    }

    /**
     * Forwards the chosen menu item's ID. The more-button listener must be set before any item is
     * chosen, because it is called without a null check.
     */
    private void onMoreButtonClick(final View view, final Groupx p) {
        PopupMenu popupMenu = new PopupMenu(ctx, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onMoreButtonClickListener.onItemClick(view, p, item.getItemId());
                return true;
            }
        });
        popupMenu.inflate(R.menu.menu_more_rooms);
        popupMenu.show();
    }



    /**
     * Downloads a room's picture into Constants.PATH, named after the room with '/' replaced by
     * '%', and returns the path or "error". The result is applied to the holder 2.5 seconds later,
     * if the row still shows that room.
     */
    public static class loadPictureTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Shows a rotating-circle spinner, tinted with the app colour, while the download
            // runs.
            holder.pictureProgress.setVisibility(View.VISIBLE);
            RotatingCircle spinkit = new RotatingCircle();
            holder.pictureProgress.setIndeterminateDrawable(spinkit);
            spinkit.setColor(holder.itemView.getResources().getColor(R.color.colorPrimaryvioe));
            super.onPreExecute();
        }

        private ViewHolder holder;
        private String jid;

        public loadPictureTask(ViewHolder holder, String jid) {
            this.holder = holder;
            this.jid = jid;
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            String url = "http://chat.example/uploadx/avaterRoom/" + Tools.convertUnicode(jid) + ".jpg";
            try {
                MessageDigest digester = MessageDigest.getInstance("MD5");
                digester.reset();
                digester.update(url.getBytes(Charset.forName("UTF8")));
                digester.digest();

            } catch (NoSuchAlgorithmException e) {
            }

            // Creates the picture directory on first use so the FileOutputStream below can open.
            File App_dir = new File(Constants.PATH);
            if (!App_dir.exists()) {
                App_dir.mkdirs();
            }


            String filePath = Constants.PATH + "/" + jid.replace("/", "%");
            BufferedInputStream input = null;
            FileOutputStream output = null;
            try {
                URL imageUrl = new URL(url);
                imageUrl.openConnection();

                // download the file
                input = new BufferedInputStream(imageUrl.openStream());

                output = new FileOutputStream(filePath);

                byte data[] = new byte[1024];

                // Copies in chunks of up to 1024 bytes, writing only the count actually read,
                // until read returns -1 at the end of the stream.
                while ((count = input.read(data, 0, 1024)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // closing streams

                input.close();
                output.close();
            } catch (Exception e) {
                // the streams are closed and a file written only in part is removed
                try {
                    if (input != null) input.close();
                    if (output != null) { output.close(); new File(filePath).delete(); }
                } catch (java.io.IOException ignored) {
                }
                return "error";
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);


            // The Handler binds to the UI thread's looper because onPostExecute runs there; the
            // view update is delayed by 2500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The spinner is hidden even when the row has moved on to another room.
                    holder.pictureProgress.setVisibility(View.GONE);
                    // the row shows another room now, whose picture stays
                    if (!jid.equals(holder.content.getTag()))
                        return;
                    if (result == null || result.isEmpty()) {

                        try {
                            Glide
                                    .with(holder.itemView.getContext())
                                    .load(R.drawable.avatar_group)
                                    .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)))
                                    .into(holder.image);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A result containing "error" falls back to the default avatar, as a null
                        // or empty one does.
                        if (!result.contains("error")) {
                            try {
                                Glide
                                        .with(holder.itemView.getContext())
                                        .load(result)
                                        .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis())))
                                        .into(holder.image);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Glide
                                        .with(holder.itemView.getContext())
                                        .load(R.drawable.avatar_group)
                                        .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)))
                                        .into(holder.image);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 2500);

        }
    }

}
