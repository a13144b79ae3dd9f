/*
 * Shows the messages of one conversation, direct or room, as list rows, and runs the image and
 * audio transfers that those rows start. getView reuses a ViewHolder per row and passes each
 * message to bindRoomRow or bindChatRow. These style the text with link, hashtag and smiley spans
 * and set the media controls from the message's progress value, where 100 means done, -1 failed, 0
 * not started, and anything else in progress. The four AsyncTask classes share the static
 * UploadDownloadTasks table: each adds an entry before it starts, updates it on every report,
 * removes it when finished, then records the result through MessageLog and calls
 * notifyDataSetChanged. Audio playback is shared across rows through the static mediaPlayer1,
 * durationHandler1 and MediaTasks.
 */
package org.jalsazo.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BuildConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.dd.CircularProgressButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mbanje.kurt.fabbutton.FabButton;

import org.jalsazo.R;
import org.jalsazo.android.Constants;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.MemberAdapter.Member;
import org.jalsazo.android.MessageLog;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.emoji.EmojiTextViewz;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.smiles.Smiles;
import org.jalsazo.android.talk.Global;
import org.jalsazo.imageslider.FullScreenViewActivity;

/**
 * Rows come from ArrayAdapter's own item list, which update fills with add calls. The static
 * mMessages holds the service's list for the contact and is not what getItem reads.
 */
public class ChatDetailsListAdapter extends ArrayAdapter<ChatsDetails> {

    /**
     * Static, so the activity of the most recently built adapter is the one every instance uses
     * for resources, Glide loads and starting activities.
     */
    private static Activity ctx;
    private Smiles smiles;
    private SharedPreferences prefs;
    /**
     * Message text size taken from the FontSize preference. If the stored string is not a number,
     * the parse fails and the field keeps its default of 0.
     */
    private int fontSize;
    /**
     * Set from MelodyService.getInstance() in the constructor. goRoom and loadStory read it, so
     * both need an adapter to have been built first.
     */
    private static MelodyService service;
    /**
     * Last playback percent (0 to 100) computed by the ticker in updateSeekBarTime1. It is shared
     * by all rows because only one player exists.
     */
    public static double timeElapsed1=0;
    public int[] recordingduration1=new int[1];
    /**
     * Single player for the whole list, created by toggleAudio. The bind methods read it to decide
     * whether a row should show the pause icon.
     */
    public static MediaPlayer mediaPlayer1;
    /**
     * Posts the playback ticker. Stopping clears every callback on this handler, so nothing else
     * should be posted to it.
     */
    static final Handler durationHandler1 = new Handler();
    public FabButton isshowbuten;
    /**
     * Keys are message ids and values the last progress as decimal text; a value that is no
     * number yet ("" before a task's first report) draws as the message's own progress.
     * Hashtable synchronizes each call. The table is static, so in-flight transfers stay visible
     * to a new adapter and to recycled rows.
     */
    public static Hashtable<String,String > UploadDownloadTasks= new Hashtable<>();
    /**
     * Maps a message id to its playback percent. A row draws its ring and pause icon from this
     * entry, so an entry removed at the end or on stop returns the row to the play icon.
     */
    public static Hashtable <String,Integer >MediaTasks=new Hashtable<>();
    /**
     * Replaced by the constructor and by loadStory with the service's cached list for the contact
     * being shown.
     */
    public static List<ChatsDetails> mMessages;

    /**
     * A view id is passed where ArrayAdapter takes a layout resource. getView is overridden and
     * inflates row_chat_details itself, so ArrayAdapter never inflates that resource.
     */
    @SuppressLint("ResourceType")
    public ChatDetailsListAdapter(Activity c, Contact contact) {
        super(c, R.id.chat1);
        smiles = MelodyService.getSmiles(c);
        ctx = c;
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        try {
            // A missing preference falls back to the DefaultFontSize string resource. The catch
            // only covers a stored value that is not a number.
            fontSize = Integer.parseInt(prefs.getString("FontSize",
                    c.getResources().getString(R.string.DefaultFontSize)));
        } catch (NumberFormatException e) { }
        service=MelodyService.getInstance();
        // Only the service's cached list is read here. The adapter starts empty, and update must
        // be called before any row is shown.
        mMessages =service.getMessageListNew(MelodyService.currentAccount,contact.jid);
    }


    /**
     * Drives the progress ring of a playing audio message. With stop true, the player is stopped and
     * the ticker cancelled; otherwise the ticker first runs after 100 ms. mediaPlayer1 must be set
     * before calling, because the completion listener is attached to it without a check.
     */
    public void updateSeekBarTime1(final ViewHolder holder, boolean stop, final ChatsDetails msg) {
        Runnable updateSeekBarTime=null;
        try {
            if (mediaPlayer1 != null) {
                updateSeekBarTime = new Runnable() {
                    @Override
                    public void run() {
                        // Integer percent of playback, e.g. 4500 ms of 18000 ms gives 25. It
                        // drives the ring and is saved in MediaTasks so a redrawn row can show
                        // it.
                        timeElapsed1= mediaPlayer1.getCurrentPosition()*100/ mediaPlayer1.getDuration();
                        holder.playaudio.setProgress((int) timeElapsed1);
                        MediaTasks.put(msg.getId(),(int) timeElapsed1);
                        // Reaching the duration ends the ticker and drops the entry. Until then
                        // the ticker reposts itself every 100 ms, about ten ring updates a second.
                        if (mediaPlayer1.getCurrentPosition() == mediaPlayer1.getDuration()) {
                            durationHandler1.removeCallbacksAndMessages(this);
                            MediaTasks.remove(msg.getId());
                        } else {
                            durationHandler1.postDelayed(this, 100);
                        }
                    }
                };
            }
        }
        catch (ArithmeticException e){e.printStackTrace();}
        catch (IllegalStateException e){

            durationHandler1.removeCallbacks(null);
            e.printStackTrace();
        }


        final Runnable finalUpdateSeekBarTime = updateSeekBarTime;
        // The completion listener puts the play icon back and hides the ring, but removes only the
        // runnable built in this call. The stop branch below clears everything.
        mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_fab_play)), (ctx.getResources().getDrawable(R.drawable.ic_fab_play)));

                durationHandler1.removeCallbacks(finalUpdateSeekBarTime);
                holder.playaudio.showProgress(false);

            }
        });
        if (stop) {
            // The ticker already posted is another runnable than the one made above. The handler
            // carries nothing else, so all of it goes, with the playing entry.
            durationHandler1.removeCallbacksAndMessages(null);
            MediaTasks.remove(msg.getId());
            mediaPlayer1.stop();
        } else {
            durationHandler1.postDelayed(updateSeekBarTime, 100);
        }
    }
    /**
     * Downloads a received picture for one row. Data moves from doInBackground on a worker thread,
     * through onProgressUpdate to the button, the message and UploadDownloadTasks, and then to
     * onPostExecute, which saves the outcome. The holder and message are fixed when the task is
     * built, and the onClick that starts it runs only when the table has no entry for the message.
     */
    public class loadPictureTask extends AsyncTask<String, Integer, String> {
        private ViewHolder holder;
        private ChatsDetails msg;
        public loadPictureTask(ViewHolder holder, ChatsDetails msg) {
            this.holder = holder;
            this.msg = msg;
        }
        /**
         * Downloads the picture named by the message URI into Constants.Imager as "0" + URI.
         * Returns the local path, "error" on any exception (the partial file removed), or null
         * when the file already exists.
         * Runs on a worker thread; the row is touched only in the progress and post callbacks.
         */
        protected String doInBackground(String... Url) {
            String fileName="";
            // For a received picture the message URI is a name on the server. It is appended to
            // the download path and also names the local file, with a leading "0".
            String downloadUrl="http://chatserver.example/uploadx/upload/" + msg.getUri() ;
            fileName = "0" + msg.getUri() ;
            try{
                MessageDigest digest;
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                byte[] fileData;
                fileData = downloadUrl.getBytes(Charset.forName("UTF8"));
                digest.update(fileData);
                byte[] shaoutProp;
                shaoutProp = digest.digest();
            }catch(NoSuchAlgorithmException e){}
            // The image folder is created on first use, so the FileOutputStream below has a
            // directory to write into.
            File file = new File(Constants.Imager);
            if(!file.exists())
                file.mkdirs();
            String cachePath =Constants.Imager + fileName ;
            // The file name comes from the message. If it contains ".." segments or separators it
            // could resolve outside the image folder, so such a path returns "error" before any
            // connection or file is opened.
            if (!isInsideFolder(Constants.Imager, cachePath))
                return "error";
            File file2 = new File( cachePath  );
            if(!file2.exists()){
                InputStream input = null;
                OutputStream output = null;
                try{
                    URL url =new URL(downloadUrl);
                    URLConnection conn = url.openConnection();
                    // The length reported by the server is the divisor for the percent. Chunks are
                    // counted from the stream opened on the next line.
                    int lengthOfFile = conn.getContentLength();
                    input = new BufferedInputStream(new URL(downloadUrl).openStream());
                    output = new FileOutputStream(cachePath);
                    byte data[] = new byte[1024];
                    long total = 0;
                    int i;
                    while ((i = input.read(data, 0, 1024)) != -1) {
                        total += i;
                        // The percent is computed from the bytes received so far, for example
                        // 51200 of 204800 bytes gives 25. It is published before the chunk is
                        // written.
                        publishProgress((int) ((total * 100) / lengthOfFile));
                        output.write(data, 0, i);
                    }
                    input.close();
                    output.close();
                    return cachePath;
                }catch(Exception e){
                    // A download cut short leaves a partial file, which the next tap would take for
                    // a finished one; its streams are closed and the file removed.
                    try {
                        if (input != null) input.close();
                        if (output != null) output.close();
                    } catch (IOException x) { }
                    file2.delete();
                    return "error";
                }
            }
            else{
                // already downloaded
                return  null;
            }
        }
        /**
         * Runs on the UI thread. The button shows the percent as text, and the same value goes
         * into the message and the shared table, so a row redrawn during the download shows it
         * again.
         */
        protected void onProgressUpdate(final Integer... progress) {
            super.onProgressUpdate(progress);
            holder.send.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.send.setText(progress[0]+" %");
            msg.setProg(progress[0]);
            holder.send.setProgress(progress[0]);

            UploadDownloadTasks.put(msg.getId(),""+progress[0]);
        }
        @Override
        protected void onPreExecute() {
            // An entry already present keeps its last percent. Button and message start at 2, so
            // the bind code treats the row as in progress rather than as not started (0) or failed
            // (-1).
            if(!UploadDownloadTasks.containsKey(msg.getId()))
                UploadDownloadTasks.put(msg.getId(),"1");
            holder.send.setProgress(2);
            msg.setProg(2);
            super.onPreExecute();
        }
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The entry is dropped first, so the notifyDataSetChanged calls below redraw the row
            // from the message's own progress instead of the table.
            UploadDownloadTasks.remove(msg.getId());
            holder.send.setTextColor(ctx.getResources().getColor(R.color.white));
            if(result!=null && !result.isEmpty()) {
                if (!result.contains("error"))
                {
                    // On success the message moves to 100 with its URI now the saved local path.
                    // The bind code then hides the button and loads the picture from that file.
                    holder.send.setProgress(0);
                    msg.setProg(100);
                    msg.setUri(result);
                    // The outcome is also saved through MessageLog with state send, progress 100
                    // and the local path, so it survives reloading the history.
                    MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.send, 100, result);
                    notifyDataSetChanged();

                } else {

                    holder.send.setProgress(0);
                    msg.setProg(-1);
                    // An error result resets the message to -1 with state none and no path, which
                    // the bind code draws as the not-yet-loaded placeholder.
                    MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none, -1, null);
                    notifyDataSetChanged();

                }
            }else{
                holder.send.setProgress(0);
                msg.setProg(-1);
                MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none, -1, null);
                notifyDataSetChanged();

            }
        }
    }

    /**
     * Same download flow as loadPictureTask, but for a received audio message. It saves into the
     * BuildConfig.AUDIO_FILE_DOWNLOAD folder and reports progress on the row's play ring instead
     * of the send button.
     */
    public class loadAudioTask extends AsyncTask<String, Integer, String> {
        private ViewHolder holder;
        private ChatsDetails msg;

        public loadAudioTask(ViewHolder holder, ChatsDetails msg) {
            this.holder = holder;
            this.msg = msg;
        }

        protected String doInBackground(String... Url) {
            String fileName = "";
            String downloadUrl = "http://chatserver.example/uploadx/uploadaudio/" + msg.getUri();
            String path = BuildConfig.AUDIO_FILE_DOWNLOAD;
            File file = new File(path);
            if (!file.exists())
                file.mkdirs();
            fileName = "0" + msg.getUri();
            try {
                MessageDigest digest;
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                byte[] fileData;
                fileData = downloadUrl.getBytes(Charset.forName("UTF8"));
                digest.update(fileData);
                byte[] shaoutProp;
                shaoutProp = digest.digest();
            } catch (NoSuchAlgorithmException e) {
            }

            String cachePath = BuildConfig.AUDIO_FILE_DOWNLOAD + fileName;
            // Same folder containment check as the picture download. A name that resolves outside
            // the audio folder returns "error" before anything is opened.
            if (!isInsideFolder(BuildConfig.AUDIO_FILE_DOWNLOAD, cachePath))
                return "error";

            File file2 = new File(cachePath);
            if (!file2.exists()) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(downloadUrl);
                    URLConnection conn = url.openConnection();
                    int lengthOfFile = conn.getContentLength();
                    input = new BufferedInputStream(new URL(downloadUrl).openStream());
                    output = new FileOutputStream(cachePath);
                    byte data[] = new byte[1024];
                    long total = 0;
                    int i;
                    while ((i = input.read(data, 0, 1024)) != -1) {
                        total += i;
                        // The percent comes from the bytes read so far over the reported length,
                        // for example 30720 of 102400 bytes gives 30.
                        publishProgress((int) ((total * 100) / lengthOfFile));
                        output.write(data, 0, i);
                    }
                    input.close();
                    output.close();
                    return cachePath;
                } catch (Exception e) {
                    try {
                        if (input != null) input.close();
                        if (output != null) output.close();
                    } catch (IOException x) { }
                    file2.delete();
                    return "error";
                }
            } else {
                // already downloaded
                return null;
            }
        }

        protected void onProgressUpdate(final Integer... progress) {
            super.onProgressUpdate(progress);

            // The ring follows the download percent. The value is mirrored into the message and
            // the table so a recycled or redrawn row can pick it up.
            holder.playaudio.setProgress(progress[0]);

            msg.setProg(progress[0]);
            UploadDownloadTasks.put(msg.getId(),""+progress[0]);
        }

        @Override
        protected void onPreExecute() {
                if(!UploadDownloadTasks.containsKey(msg.getId()))
                    UploadDownloadTasks.put(msg.getId(),"");
                // The icon is reset and the ring shown at 1 so the row shows the transfer as
                // started before the first chunk arrives.
                holder.playaudio.resetIcon();
                holder.playaudio.showProgress(true);
                holder.playaudio.setProgress(1);



            super.onPreExecute();

        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            UploadDownloadTasks.remove(msg.getId());
            if (result != null && !result.isEmpty()) {
                if (!result.contains("error")) {
                    // The ring is set to full and the message URI becomes the local file that
                    // ActivityChatDetails.startPlay later receives when the row is tapped at
                    // progress 100.
                    holder.playaudio.setProgress(100);
                    msg.setUri(result);
                    MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.send, 100, result);
                    notifyDataSetChanged();

                } else {
                    holder.playaudio.setProgress(0);
                    msg.setProg(-1);
                    MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none, -1, null);
                    notifyDataSetChanged();
                }
            } else {
                holder.playaudio.setProgress(0);
                msg.setProg(-1);
                MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none, -1, null);
                notifyDataSetChanged();
            }
        }
    }

     /**
      * Uploads an image the user sent, as a multipart POST, with the file name prefixed by the
      * account's local part. If the reply is non-empty and contains no "error", that reply text is
      * sent as the image reference: through MelodyService for a direct chat, or through
      * ActivityChatDetails.sendRoomFile for a room.
      */
     private class UploadFileToServer extends AsyncTask<String, String, String> {
        private File sourceFile;
        private int totalSize = 0;
        private ViewHolder holder;
        private ChatsDetails msg;
        private MelodyService service;

         public UploadFileToServer(ViewHolder holder, ChatsDetails msg) {
            this.holder = holder;
            this.msg = msg;
        }

        @Override
        protected void onPreExecute() {
            // For an own message the URI is a local file path. Its size becomes totalSize, the
            // divisor for the upload percent.
            String uri = msg.getUri();
            sourceFile = new File(uri);
            totalSize = (int) sourceFile.length();
            // The button and message start at 50, so the row counts as in progress until the first
            // real percent replaces it.
            holder.send.setProgress(50);
            msg.setProg(50);
            if(!UploadDownloadTasks.containsKey(msg.getId()))
                UploadDownloadTasks.put(msg.getId(),"");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(final String... progress) {
            holder.send.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.send.setText(""+progress[0]);
            // Progress strings are always built from an int in doInBackground, so this parse gets
            // digits.
            msg.setProg(Integer.parseInt(progress[0]));
            UploadDownloadTasks.put(msg.getId(),progress[0]);
        }

        @Override
        protected String doInBackground(String... params) {
            // setFollowRedirects is a static switch of HttpURLConnection. Setting it here affects
            // every later connection in the process, not just this upload.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection connection = null;
            String filesname = sourceFile.getName();
            // Only the part before the first "@" is kept, for example "user@host" gives "user". An
            // account without "@" is used whole.
            String[] parts = MelodyService.currentAccount.split("\\@");
            String part1 = parts[0];
            // uploaded file name is prefixed with the account's local part
            filesname=part1+filesname;
            try {
                URL url = new URL("http://chatserver.example/uploadx/uploadimage.php");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");

                String boundary = "---------------------------boundary";
                // The tail closes the multipart body and is written after the file bytes. Its
                // length is counted into both length headers below.
                String tail = "\r\n--" + boundary + "--\r\n";

                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setDoOutput(true);

                String metadataPart = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"metadata\"\r\n\r\n"
                        + "" + "\r\n";

                // The file part header carries the prefixed file name and a binary content type.
                // The per-part length header is added on the next lines.
                String fileHeader1 = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"fileToUpload\"; filename=\""
                        + filesname + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n"
                        + "Content-Transfer-Encoding: binary\r\n";

                long fileLength = sourceFile.length() + tail.length() ;
                String fileHeader2 = "Content-length: " + fileLength + "\r\n";
                String fileHeader = fileHeader1 + fileHeader2+ "\r\n";
                String stringData = metadataPart + fileHeader;

                // Total body length is the header text length plus the file size plus the tail.
                // writeBytes writes one byte per char, so the string length equals its byte count.
                // Fixed-length streaming then needs exactly that many bytes, and writing more or
                // fewer makes the connection throw, which the catch turns into null.
                long requestLength = stringData.length() + fileLength;
                connection.setRequestProperty("Content-length", "" + requestLength);
                connection.setFixedLengthStreamingMode((int) requestLength);
                connection.connect();

                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.writeBytes(stringData);
                out.flush();
                int bytesRead;
                byte[] buffer = new byte[1024];

                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(sourceFile)));
                long total = 0;


                while ((bytesRead = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, bytesRead);
                    out.flush();
                    total += bytesRead;
                    // The percent is computed from the bytes sent so far over the file size, for
                    // example 3072 of 10240 bytes gives 30. It is published after each 1 KB chunk
                    // is flushed.
                    publishProgress("" + (int) ((total * 100) / totalSize));
                }
                in.close();
                out.writeBytes(tail);
                out.flush();
                out.close();
                // HttpURLConnection throws here for an error status. Because of that, only a
                // successful reply is read, and its lines are joined with no separator.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {

                    builder.append(line);

                }
                return String.valueOf(builder);
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            UploadDownloadTasks.remove(msg.getId());
            holder.send.setTextColor(ctx.getResources().getColor(R.color.white));
            if(result!=null && !result.isEmpty()) {
                if (!result.contains("error")) {

                    holder.send.setProgress(0);
                    String finalResult = result;
                    // onPostExecute already runs on the main thread. Posting makes the send run
                    // after this method returns, so the MessageLog update and redraw below come
                    // first.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(!msg.IsMUC())
                                MelodyService.getInstance().sendMessageFileNew(msg, finalResult, "img");
                            else
                                ActivityChatDetails. sendRoomFile( finalResult, "img",msg.getId());
                        }
                    });


                    // The sent state is recorded with progress 100. null is passed for the path
                    // here, unlike the download tasks, which pass the saved file.
                    MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.send,100,null);
                    notifyDataSetChanged();

                } else {

                    holder.send.setProgress(0);
                    // A reply containing "error" marks the message -1, which the bind code shows
                    // as a retry label on the button.
                    msg.setProg(-1);
                    MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none, -1, null);
                    notifyDataSetChanged();

                }
            }else{
                holder.send.setProgress(0);
                msg.setProg(-1);
                MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none, -1, null);
                notifyDataSetChanged();

            }
        }
    }

    /**
     * Uploads an audio message the user recorded, using the same multipart format as the image
     * upload but to the audio endpoint. Progress is shown on the play ring, and a successful reply
     * is sent with type "audio".
     */
    private class UploadAudioToServer extends AsyncTask<String, String, String> {
        private File sourceFile;
        private int totalSize = 0;
        private ViewHolder holder;
        private ChatsDetails msg;
        private MelodyService service;

         public UploadAudioToServer(ViewHolder holder, ChatsDetails msg) {
            this.holder = holder;
            this.msg = msg;
        }

        @Override
        protected void onPreExecute() {
           // The entry is added before the file is measured, so a second tap during setup finds it
           // and starts no second upload.
           if(!UploadDownloadTasks.containsKey(msg.getId()))
                UploadDownloadTasks.put(msg.getId(),"");
            String uri = msg.getUri();
            sourceFile = new File(uri);
            totalSize = (int) sourceFile.length();
                  holder.playaudio.resetIcon();
                  holder.playaudio.showProgress(true);
                  holder.playaudio.setProgress(1);

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(final String... progress) {
            // The ring and the message both follow the percent, and the table keeps it for redraws
            // while the upload runs.
            holder.playaudio.setProgress(Integer.parseInt(progress[0]));
            msg.setProg(Integer.parseInt(progress[0]));
            UploadDownloadTasks.put(msg.getId(),progress[0]);
        }

        @Override
        protected String doInBackground(String... params) {

            String filesname = sourceFile.getName();
            String[] parts = MelodyService.currentAccount.split("\\@");
            String part1 = parts[0];
            // uploaded file name is prefixed with the account's local part
            filesname = part1 + filesname;
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection connection = null;
            try {
                URL url = new URL("http://chatserver.example/uploadx/uploadaudio.php");
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");

                String boundary = "---------------------------boundary";
                String tail = "\r\n--" + boundary + "--\r\n";

                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setDoOutput(true);

                String metadataPart = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"metadata\"\r\n\r\n"
                        + "" + "\r\n";

                String fileHeader1 = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"fileToUpload\"; filename=\""
                        + filesname + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n"
                        + "Content-Transfer-Encoding: binary\r\n";

                long fileLength = sourceFile.length() + tail.length();
                String fileHeader2 = "Content-length: " + fileLength + "\r\n";
                String fileHeader = fileHeader1 + fileHeader2 + "\r\n";
                String stringData = metadataPart + fileHeader;

                // As in the image upload, the declared length must match the bytes written
                // exactly: header text, file bytes and tail.
                long requestLength = stringData.length() + fileLength;
                connection.setRequestProperty("Content-length", "" + requestLength);
                connection.setFixedLengthStreamingMode((int) requestLength);
                connection.connect();

                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.writeBytes(stringData);
                out.flush();
                int bytesRead;
                byte[] buffer = new byte[1024];

                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(sourceFile)));
                long total = 0;

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    out.flush();
                    total += bytesRead;
                    publishProgress("" + (int) ((total * 100) / totalSize));
                }
                in.close();
                out.writeBytes(tail);
                out.flush();
                out.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {

                    builder.append(line);

                }
                return String.valueOf(builder);
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            UploadDownloadTasks.remove(msg.getId());

            if(result!=null && !result.isEmpty()) {
                if (!result.contains("error")) {
                    // A full ring marks success. The send itself is posted to run after this
                    // callback, as in the image upload.
                    holder.playaudio.setProgress(100);
                    String finalResult = result;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(!msg.IsMUC())
                                MelodyService.getInstance().sendMessageFileNew(msg, finalResult, "audio");
                            else
                                ActivityChatDetails. sendRoomFile( finalResult, "audio",msg.getId());
                        }
                    });


                    MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.send, 100, null);

                } else {

                    holder.playaudio.setProgress(0);
                    msg.setProg(-1);
                    MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none, -1, null);

                }
            }else{
                holder.playaudio.setProgress(0);
                msg.setProg(-1);
                MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none, -1, null);
                notifyDataSetChanged();

            }
        }
    }

    // Loads only the last ten stored messages unless older ones are requested.
    public  void loadStory(Context context, Contact contact, boolean older) {
       // The service's cached list for the contact is the base. Cursor rows are appended to it and
       // the result is stored back.
       List<ChatsDetails> messages = MelodyService.getInstance().getMessageListNew(MelodyService.currentAccount, contact.jid);
        // Rows are ordered by _id, which is insertion order. The jid is spliced into the selection
        // string, so it is quoted with sqlEscapeString.
        Cursor cursor = context.getContentResolver().query(MelodyProvider.CONTENT_URI, null,
                "jid = " + DatabaseUtils.sqlEscapeString(String.valueOf(contact.jid)), null, "_id");
        if(cursor != null && cursor.getCount() > 0) {
            // With 25 rows and older false, the cursor starts at position 15 and reads rows 15 to
            // 24, the last ten. With ten rows or fewer, or with older true, it reads from the
            // first row.
            if (cursor.getCount() > 10 && !older) {
                cursor.moveToPosition(cursor.getCount() - 10);
            } else
                cursor.moveToFirst();
            do {
            String id = cursor.getString(
                    cursor.getColumnIndex("id"));
            String type = cursor.getString(
                    cursor.getColumnIndex("type"));
            String body = cursor.getString(
                    cursor.getColumnIndex("body"));
            String date = cursor.getString(
                    cursor.getColumnIndex("stamp"));

            String received = cursor.getString(
                    cursor.getColumnIndex("received"));
                // Boolean.valueOf on a string is true only for "true" in any case. A null or other
                // stored value reads as false.
                boolean fromMe = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));
            boolean isMuc = Boolean.valueOf(cursor.getString(
                    cursor.getColumnIndex("ismuc")));
                        int progress = cursor.getInt(
                    cursor.getColumnIndex("progres"));
            String uri = cursor.getString(
                    cursor.getColumnIndex("uri"));
            // Reciv.valueOf throws if the stored received text is not exactly one of the enum's
            // constant names, and a null value throws too.
            messages.add(new ChatsDetails(id, date,  contact,body,fromMe, type,ChatsDetails.Reciv.valueOf(received),false,isMuc,null,null,uri,progress));
} while (cursor.moveToNext());
            cursor.close();
            // The enlarged list is written back to the service, so a later update(jid) shows the
            // loaded history.
            service.setMessageListNew(MelodyService.currentAccount, contact.jid, messages);
           mMessages = messages;
        } else{
            service.setMessageListNew(MelodyService.currentAccount, contact.jid, messages);
            mMessages = messages;
        }
    }
    /**
     * Rebuilds the rows from the service's current list for jid. ArrayAdapter notifies after clear
     * and after each add by default, so the list redraws as items are added.
     */
    public void update(final String jid1){
        Log.e("ggggzzz",jid1);
        clear();
        List<ChatsDetails> messages=MelodyService.getInstance().getMessageListNew(MelodyService.currentAccount,jid1);
        for (int i=0;i<messages.size();i++){
            ChatsDetails mm=messages.get(i);
            add(mm);

        }


    }
    /**
     * Rows are recycled. Each bind path must set every view it uses, because a reused row still
     * has the previous message's visibility, text, icons and listeners.
     */
    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
           if (row == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(ctx);
            row = inflater.inflate(R.layout.row_chat_details, parent, false);
            holder.imageView=row.findViewById(R.id.image_content);
                holder.avater=row.findViewById(R.id.avater);
            holder.message = (EmojiTextViewz) row.findViewById(R.id.text_content);
            holder.lyt_thread = row.findViewById(R.id.lyt_thread);
            holder.lyt_parent = (LinearLayout) row.findViewById(R.id.lyt_parent);
            holder.image_status = (ImageView) row.findViewById(R.id.image_status);
            holder.selectionBar = row.findViewById(R.id.viow);
            holder.playaudio= (FabButton) row.findViewById(R.id.playaudio);
            holder.send = (CircularProgressButton) row.findViewById(R.id.send);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        final ChatsDetails msg = getItem(position);
        // Normal size is set before binding. Room status rows then lower it by 2.
        holder.message.setTextSize(fontSize);
        if(msg.IsMUC())bindRoomRow(holder,msg,position);
        else

            bindChatRow(holder,msg);

        // Selection draws a side bar and a tinted background. The unselected colour has alpha 0,
        // so the row background is fully transparent.
        if (msg.isSelected()) {
            holder.selectionBar.setVisibility(View.VISIBLE);
        } else {
            holder.selectionBar.setVisibility(View.GONE);
        }
        if (msg.isSelected()) {
            holder.lyt_parent.setBackgroundColor(ctx.getResources().getColor(R.color.colorPrimaryvioe));

        } else {
            holder.lyt_parent.setBackgroundColor(0x00fcf2f2);
        }

         final ViewHolder finalholder = holder;
         // A tap starts a transfer only when the table has no entry for this message, so repeated
         // taps during a transfer do nothing. Own messages upload; received ones download.
         holder.send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!UploadDownloadTasks.containsKey(msg.getId()))
                {if(msg.isFromMe())new UploadFileToServer(finalholder,msg).execute();
                else new loadPictureTask(finalholder,msg).execute();}


            }
        });
        holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only text ("msg") and "status" types react. Outside multi mode the tap opens the
                // message menu; in multi mode it toggles selection and sends event 16 with the
                // conversation jid.
                if(msg.getType().contains("msg") || msg.getType().contains("status")) {
                    if (ActivityChatDetails.viewMode != ActivityChatDetails.ViewMode.multi )
                {
                    ActivityChatDetails.showMessageMenu(finalholder.lyt_thread, getItem(position).getContent(), getItem(position));
                }
               else{
                    if (msg.isSelected()) {
                        msg.select(false);
                        notifyDataSetChanged();
                    } else {
                        msg.select(true);
                        notifyDataSetChanged();
                    }
                    Bundle args2 = new Bundle();
                    args2.putString("jid", msg.getFriend().jid);

                    Global.eventListener.sendEvent(16, "",  args2,null);
                }
            }}
        });
        // A long press switches the screen to multi mode and toggles this message at once, so a
        // selection can start without a prior tap.
        holder.lyt_parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(msg.getType().contains("msg") || msg.getType().contains("status")) {
                    ActivityChatDetails.viewMode = ActivityChatDetails.ViewMode.multi;
                    if (msg.isSelected()) {
                        msg.select(false);
                        notifyDataSetChanged();
                    } else {
                        msg.select(true);
                        notifyDataSetChanged();
                    }
                    Bundle args2 = new Bundle();
                    args2.putString("jid", msg.getFriend().jid);

                    Global.eventListener.sendEvent(16, "",  args2, null);
                }
                return true;
            }
        });
             // The full-screen viewer gets only the file name of the message URI, under the
             // "position" extra.
             holder.imageView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     File file = new File(msg.getUri());
                         Intent i = new Intent(ctx,FullScreenViewActivity.class);
                     i.putExtra("position", file.getName());
                         ctx.startActivity(i);
                 }
             });
        return row;
    }

    /**
     * Marks address-like words and hashtags in text. A match is a run without dots or spaces, then
     * "@", then dot-ended labels, then at least two word characters. Matches become clickable and
     * bold, 5 px larger and blue. Words starting with "#" and at least two characters long get the
     * same look without a click.
     */
    public SpannableStringBuilder makeLinks(String text,final TextView textView) {

        final SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        String[] parts = text.split(" ");

        final Pattern emailPattern = Pattern.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
        final Matcher matcher = emailPattern.matcher(text);
        while (matcher.find()) {
            // A ClickableSpan only gets taps when the view has LinkMovementMethod. It is set only
            // when at least one address is found.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // The span is placed at the first occurrence of the matched text in the string.
            int idex = text.indexOf(matcher.group());
            int lengx = matcher.group().length();
            int end = idex + lengx;
            final String address = matcher.group();
            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View textView) {
                    // Addresses containing the conference host suffix open a room through goRoom.
                    // Any other address goes to the add-contact dialog.
                    if(!address.contains("@conference.chatserver.example"))
                   addFriend(address);
                   else goRoom(address);
                }
            }, idex, end,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The size is the view's current text size in pixels plus 5, fixed when the span is
            // built.
            ssb.setSpan(new AbsoluteSizeSpan((int)( textView.getTextSize() +5)), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new TextAppearanceSpan(ctx, R.style.MyTextAppearance), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        }
        // Words come from splitting on single spaces, so "#tag," keeps its comma in the span. Each
        // word is placed at its first occurrence in text.
        for (String word : parts) {
            if (word.startsWith("#")&&word.length()>=2) {

                int idex = text.indexOf(word);
                int lengx = word.length() ;
                int end = idex + lengx;
                ssb.setSpan(new AbsoluteSizeSpan((int)( textView.getTextSize() +5)), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new TextAppearanceSpan(ctx, R.style.MyTextAppearance), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

              }

        }

        return ssb;
    }
    /**
     * Addresses are searched in the whole line, but hashtag words are taken only from content.
     * Each word is then located by its first occurrence in text.
     */
    public SpannableStringBuilder makeRoomLinks(String text,String content,final TextView textView) {

        final SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        String[] parts =text.split(" ");
        String[] partsx = content.split(" ");

        final Pattern emailPattern = Pattern.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
        final Matcher matcher = emailPattern.matcher(text);
        while (matcher.find()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            int idex = text.indexOf(matcher.group());
            int lengx = matcher.group().length();
            int end = idex + lengx;
            final String address = matcher.group();
            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View textView) {
                    if(!address.contains("@conference.chatserver.example"))
                   addFriend(address);
                   else goRoom(address);
                }
            }, idex, end,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan((int)( textView.getTextSize() +5)), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new TextAppearanceSpan(ctx, R.style.MyTextAppearance), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        for (String word : partsx) {
            if (word.startsWith("#")&&word.length()>=2) {

                int idex = text.indexOf(word);
                int lengx = word.length() ;
                int end = idex + lengx;
                ssb.setSpan(new AbsoluteSizeSpan((int)( textView.getTextSize() +5)), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new TextAppearanceSpan(ctx, R.style.MyTextAppearance), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3344ff")), idex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

        }
        return ssb;
    }
    /**
     * Room rows come in two shapes. A "status" message is a centered notice with the content and
     * then the nick in red. Any other message is a bubble with the nick, the content and the time,
     * aligned by sender, followed by the image, audio or no-media controls. Only the second shape
     * handles media.
     */
    public void bindRoomRow(final ViewHolder holder,final ChatsDetails msg,final int position) {
        holder.avater.setVisibility( View.GONE );
if(msg.getType().contains("status")) {


    final String nickx = msg.getNick()+": " ;
    final String timeText = " " + Tools.createTimeString(msg.getDate());
   // The notice reads content, then nick and ": ". Content "joined" with nick N gives "joined N:
   // ".
   final String line = msg.getContent() + " " + nickx ;


    SpannableStringBuilder ssb = new SpannableStringBuilder();
    final SpannableStringBuilder message = new SpannableStringBuilder().append(line);


    ssb = smiles.parseSmiles(holder.message, message, 0, MelodyService.currentAccount, msg.getFriend().jid);

    if (nickx != null) {
        if (line.contains(nickx)) {
            int iex=line.indexOf(nickx);
            ssb.setSpan(new ForegroundColorSpan(Color.RED), iex, iex+ nickx.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // A trailing space is appended so the leave icon has a character of its own to replace
            // at the end.
            ssb.append(" ");

            // "left" status messages get a leave icon
            if ((line.contains("غادر")))
                ssb.setSpan(new ImageSpan(ctx,R.drawable.leaveroom, ImageSpan.ALIGN_BASELINE), ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    holder.message.setText( ssb);
    holder.message.setGravity( Gravity.CENTER );
    holder.lyt_parent.setPadding( 30, 0,  30, 0);
    holder.lyt_parent.setGravity( Gravity.CENTER );

    // Status notices use a centered button-style background with no delivery icon or media
    // controls, and narrow margins.
    holder.lyt_thread.setBackgroundResource( R.drawable.sign_in_button);
    holder.image_status.setVisibility( View.GONE);


    holder.message.setTextSize( fontSize -2);
    holder.send.setVisibility( View.GONE );
    holder.imageView.setVisibility( View.GONE );

    holder.playaudio.setVisibility( View.GONE );

    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
            holder.lyt_thread.getLayoutParams();
    layoutParams.setMargins( 20, 0, 20, 1);
    holder.lyt_thread.setLayoutParams(layoutParams);
}else{


    holder.message.setTextSize(  fontSize);


    // An empty nick becomes ":". Otherwise the nick ends in a newline, so the content starts on
    // its own line. nickLength is the nick span length, newline included.
    final String nickx = (msg.getNick().length() < 1)?":":msg.getNick()+"\n";
    final String timeText = " " + Tools.createTimeString(msg.getDate());
    int nickLength=nickx.length();
    // Nick N, content "hi" and time text T give "N\nhi T". The nick span covers "N\n", so
    // nickLength is 2.
    String line = nickx + msg.getContent() + timeText;
    SpannableStringBuilder message = new SpannableStringBuilder();
    // Addresses are found in the whole line, but hashtags only in the content, so a nick starting
    // with "#" is not styled as a hashtag.
    message.append(makeRoomLinks(line,msg.getContent(),holder.message));
    message = smiles.parseSmiles(holder.message, message, 0, MelodyService.currentAccount,msg.getFriend().jid);

    if (nickx != null) {
        if (line.contains(nickx)) {
            final int idex = line.indexOf(nickx);
            final int idexcontent = line.indexOf(msg.getContent());
            final int idexdate = line.indexOf(timeText);
            // The time is drawn at 70% size in dark gray, after link and smiley processing.
            message.setSpan(new RelativeSizeSpan(0.7f), idexdate, idexdate + timeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            message.setSpan(new ForegroundColorSpan(Color.DKGRAY), idexdate, idexdate + timeText.length(),  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            message.setSpan(new StyleSpan(Typeface.BOLD), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // nick color chosen by the sender's color tag
            if(msg.getMsgColor()!=null ) {
                if(!msg.getMsgColor().contains("@")) {
                    if (msg.getMsgColor().contains("fd")) {
                        message.setSpan(new ForegroundColorSpan(Color.GRAY), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    } else if (msg.getMsgColor().contains("sm")) {
                        message.setSpan(new ForegroundColorSpan(0xFF1485D6), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    } else if (msg.getMsgColor().contains("red")) {
                        message.setSpan(new ForegroundColorSpan(Color.RED), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    } else if (msg.getMsgColor().contains("orang")) {
                        message.setSpan(new ForegroundColorSpan(0xFFEF6313), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    } else if (msg.getMsgColor().contains("green")) {
                        message.setSpan(new ForegroundColorSpan(0xFF188745), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    } else if (msg.getMsgColor().contains("zhr")) {
                        message.setSpan(new ForegroundColorSpan(0xFFCF18B7), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    }else message.setSpan(new ForegroundColorSpan(Color.RED), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


                }
                else message.setSpan(new ForegroundColorSpan(Color.RED), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            else message.setSpan(new ForegroundColorSpan(Color.RED), idex, idex + nickLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // highlight messages from others that mention the own nick
            if (  ActivityChatDetails.myNick!=null && line.contains(ActivityChatDetails.myNick) && !msg.isFromMe())
            {
                final int idexc = line.indexOf(msg.getContent());
                final int idet=idexc+msg.getContent().length();
                message.setSpan(new ForegroundColorSpan(Color.BLUE), idexc, idet ,  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                message.setSpan(new StyleSpan(Typeface.BOLD), idexc, idet, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            }

            // The line always begins with nickx, so this branch always runs and the text is always
            // set.
            holder.message.setText(message);

        }

    }


    // Own room messages sit on the right with a delivery icon for states none, send and stlam.
    if (msg.isFromMe()) {


        holder.message.setGravity(Gravity.RIGHT);

        holder.lyt_parent.setPadding(100, 0,  15, 0);
        holder.lyt_parent.setGravity(Gravity.RIGHT);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                holder.lyt_thread.getLayoutParams();
        layoutParams.setMargins(0, 0, 10, 2);
        holder.lyt_thread.setLayoutParams(layoutParams);
        holder.lyt_thread.setBackgroundResource(R.drawable.chat_flow_outgoing_bubble);
        holder.image_status.setVisibility( View.VISIBLE);
        if (msg.getReceived() == ChatsDetails.Reciv.none) {
            holder.image_status.setImageResource(R.drawable.msg_status_gray_waiting);
        }
        if (msg.getReceived() == ChatsDetails.Reciv.send) {
            holder.image_status.setImageResource(R.drawable.msg_status_server_receive);
        }
        if (msg.getReceived() == ChatsDetails.Reciv.stlam) {

            holder.image_status.setImageResource(R.drawable.msg_status_client_received);

        }


    } else {

        // avatar only for the first of consecutive messages by the same nick
        if(getItem(position).getNick()!=null && position>0 && getItem(position-1).getNick().equals(getItem(position).getNick())){
            holder.avater.setVisibility( View.GONE );}
            else {   holder.avater.setVisibility( View.VISIBLE );
                // Avatars are stored under Constants.PATH as the room jid, "%" and the nick. When
                // no such file exists, the default contact image is shown.
                String namefoto=Constants.PATH+"/"+msg.getFriend().jid+"%"+msg.getNick();
                File file = new File(namefoto);
                if(file.exists()) {
                    // Loads are skipped once the activity is finishing, since Glide refuses to
                    // start a load for a destroyed activity.
                    if (!ctx.isFinishing()) {
                        Glide.with(ctx).load(file)
                                .apply( new RequestOptions().transforms(new CircleCrop(), new RoundedCorners(20))
                                )
                                .into( holder.avater);
                    }
                }else {
                    if (!ctx.isFinishing()) {
                        Glide.with(ctx).load(R.drawable.avatar_contact)
                                .apply( new RequestOptions().transforms(new CircleCrop(), new RoundedCorners(20))
                                )
                                .into(holder.avater);
                    }
                }
            }
            // 50 dp in pixels, for example density 2.0 gives 100 px. This is the left margin that
            // leaves room for the avatar.
            int margin50 = (int) (ctx.getResources().getDisplayMetrics().density * 50);


        holder.message.setGravity( Gravity.LEFT );
        holder.lyt_parent.setPadding( 15,0, 100, 0);
        holder.lyt_parent.setGravity(Gravity.LEFT);
        holder.lyt_thread.setBackgroundResource(R.drawable.user_info_status);
        holder.image_status.setVisibility(View.GONE);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                holder.lyt_thread.getLayoutParams();
        layoutParams.setMargins( margin50, 0, 0, 5);
        holder.lyt_thread.setLayoutParams(layoutParams);

    }



    // An own image shows one fixed label at -1 and another at 0, and hides the button at 100. Any
    // other value draws the running percent, taken from the table when an entry exists and
    // otherwise from the message.
    if (msg.getType().contains("img")) {
        holder.send.setTextColor(ctx.getResources().getColor(R.color.white));
        holder.playaudio.setVisibility( View.GONE );
        holder.send.setVisibility(View.VISIBLE);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.send.setIndeterminateProgressMode(true);
        if (msg.isFromMe()) {
            if (msg.getProg() == 100) {
                holder.send.setVisibility(View.GONE);

            } else if (msg.getProg() == -1)
                holder.send.setText("اعادة ارسال");
            else if (msg.getProg() == 0)
                holder.send.setText("ارسال");

            else  if(UploadDownloadTasks.containsKey(msg.getId())) {
                int value;
                try {
                    // The lookup key is the id with non-digits removed. A null or non-numeric
                    // value makes parseInt throw, and the message's own progress is used instead.
                    value = Integer.parseInt(UploadDownloadTasks.get(msg.getId().replaceAll("[\\D]", "")));
                }catch ( NumberFormatException e){value=msg.getProg();}
                holder.send.setText(""+value);
                holder.send.setProgress(value);
            }
            else { holder.send.setText(""+msg.getProg());
                holder.send.setProgress(msg.getProg());}

            File file = new File(msg.getUri());
            if (!ctx.isFinishing()) {
                // Own images load from their local path, center-cropped to 400 by 400 with 20 px
                // corners.
                Glide.with(ctx).load(file)
                        .apply(
                                new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))
                                        .override(400, 400)
                        )
                        .into(holder.imageView);
            }

        } else {
            // A received image shows a fixed download label. At 100 the button hides and the saved
            // file is shown; otherwise a gallery placeholder stands in.
            holder.send.setText("تحميل");
            if (msg.getProg() == 100) {

                holder.send.setVisibility( View.GONE);
                File file = new File(msg.getUri());
                if (!ctx.isFinishing()) {
                    Glide.with(ctx).load(file)
                            .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))
                                    .override(400, 400)
                            )

                            .into(holder.imageView);
                }


            } else if (msg.getProg() == -1 || msg.getProg() == 0) {
                if (!ctx.isFinishing()) {
                    Glide.with(ctx).load(R.drawable.attach_gallery)
                            .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))
                                    .override(400, 400)
                            )

                            .into(holder.imageView);
                }

}else {
                if (!ctx.isFinishing()) {
                    Glide.with(ctx).load(R.drawable.attach_gallery)
                            .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))
                                    .override(400, 400)
                            )
                            .into(holder.imageView);
                }
                if(UploadDownloadTasks.containsKey(msg.getId())){ int value;
                    try {
                        value = Integer.parseInt(UploadDownloadTasks.get(msg.getId().replaceAll("[\\D]", "")));
                    }catch ( NumberFormatException e){value=msg.getProg();}
                    holder.send.setText(""+value);
                    holder.send.setProgress(value);
                }else
                {
                    holder.send.setText(""+msg.getProg());
                    holder.send.setProgress(msg.getProg());
                }
            }


        }


    } else if (msg.getType().contains("audio")) {
        // For audio the ring replaces the send button. A finished message shows play; at -1 or 0,
        // own messages show the up icon and received ones the down icon.
        holder.send.setVisibility(View.GONE);
        holder.imageView.setVisibility(View.GONE);
        holder.playaudio.setVisibility( View.VISIBLE );
        if (msg.getProg() == 100) {


                holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_fab_play)), (ctx.getResources().getDrawable(R.drawable.ic_fab_play)));



        } else if (msg.getProg() == -1 || msg.getProg() == 0) {

            if (msg.isFromMe()) {
                holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_up)), (ctx.getResources().getDrawable(R.drawable.ic_up)));
            }else
                holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_dwon)), (ctx.getResources().getDrawable(R.drawable.ic_dwon)));

        }
        if(UploadDownloadTasks.containsKey(msg.getId())){
            int value;
            try {
                value = Integer.parseInt(UploadDownloadTasks.get(msg.getId().replaceAll("[\\D]", "")));
            }catch ( NumberFormatException e){value=msg.getProg();}
            holder.playaudio.setProgress(value);
        }else {
            holder.playaudio.showProgress(false);
            holder.playaudio.setProgress(0);
        }

        // only the row of the message that is playing shows the pause icon and its progress
        if( mediaPlayer1 != null && mediaPlayer1.isPlaying() && MediaTasks.containsKey(msg.getId())){
            holder.playaudio.showProgress(true);
                    holder.playaudio.setProgress(MediaTasks.get(msg.getId()));
                          holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_fab_paus)), (ctx.getResources().getDrawable(R.drawable.ic_fab_paus)));

        }
        // Below 100 a tap starts the upload or download unless one is already in the table. At 100
        // playback is handed to ActivityChatDetails.startPlay.
        holder.playaudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(msg.getProg()!=100)
                {
                    if (!UploadDownloadTasks.containsKey(msg.getId())) {
                        if (msg.isFromMe())
                            new UploadAudioToServer(holder, msg).execute();
                        else
                            new loadAudioTask(holder, msg).execute();
                    }
                } else{
                    ActivityChatDetails.startPlay(msg);
                }

            }
        });

    } else {

        // Text-only messages hide all media controls, which recycled rows may still show.
        holder.playaudio.setVisibility( View.GONE );
        holder.send.setVisibility(View.GONE);

        holder.imageView.setVisibility(View.GONE);
    }



}
    }
    /**
     * Binds a direct-chat row: content plus time, no nick or avatar. The same image and audio
     * controls as room rows follow. Own messages show delivery icons for all four states,
     * including red for a read receipt.
     */
    public void bindChatRow(final ViewHolder holder,final ChatsDetails msg) {
        holder.avater.setVisibility( View.GONE );

            final String timeText = " " + Tools.createTimeString(msg.getDate());
            String line = msg.getContent() + timeText;
            SpannableStringBuilder message = new SpannableStringBuilder();
            // makeLinks searches the whole line, so the time text is scanned for links and
            // hashtags as well.
            message.append(makeLinks(line,holder.message));
            final int idexdate = line.indexOf(timeText);
            try {
                // timeText is always part of line, so idexdate is found. The time is drawn at 70%
                // size in gray.
                message.setSpan(new RelativeSizeSpan(0.7f), idexdate, idexdate + timeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                message.setSpan(new ForegroundColorSpan(Color.GRAY), idexdate, idexdate + timeText.length(),  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }catch (IndexOutOfBoundsException e){

            }
            // Smileys are parsed after the time spans are set, on the same builder that receives
            // the link spans.
            SpannableStringBuilder message1 = smiles.parseSmiles(holder.message, message, 0, MelodyService.currentAccount,msg.getFriend().jid);

            holder.message.setText( message1 );

        if (msg.isFromMe()) {

            holder.message.setGravity(  Gravity.RIGHT );


            holder.lyt_parent.setPadding( 100,0 ,15 , 0);
            holder.lyt_parent.setGravity( Gravity.RIGHT );


            holder.lyt_thread.setBackgroundResource(R.drawable.bg_chitchat_send);

            holder.image_status.setVisibility( View.VISIBLE);
            if (msg.getReceived() == ChatsDetails.Reciv.none) {
                holder.image_status.setImageResource(R.drawable.msg_status_gray_waiting);
            }
            if (msg.getReceived() == ChatsDetails.Reciv.send) {
                holder.image_status.setImageResource(R.drawable.msg_status_server_receive);
            }
            if (msg.getReceived() == ChatsDetails.Reciv.stlam) {

                holder.image_status.setImageResource(R.drawable.msg_status_client_received);

            }
            // Only direct chats draw the read-receipt icon. Room rows handle none, send and stlam.
            if (msg.getReceived() == ChatsDetails.Reciv.red) {
                holder.image_status.setImageResource(R.drawable.message_got_read_receipt_from_target );

            }


        } else {

            // Received bubbles get a small left margin and the receive background, and the
            // delivery icon is hidden.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                    holder.lyt_thread.getLayoutParams();
            layoutParams.setMargins(10, 0,0,  1);
            holder.lyt_thread.setLayoutParams(layoutParams);
            holder.message.setGravity( Gravity.LEFT );
            holder.lyt_parent.setPadding( 15, 0 , 100, 0 );
            holder.lyt_parent.setGravity( Gravity.LEFT);
            holder.lyt_thread.setBackgroundResource(R.drawable.bg_chitchat_receive);
            holder.image_status.setVisibility(View.GONE);

        }

        // Same image rules as in room rows: the labels at -1 and 0, hidden at 100, and the running
        // percent otherwise.
        if (msg.getType().contains("img")) {
            holder.send.setTextColor(ctx.getResources().getColor(R.color.white));
            holder.playaudio.setVisibility( View.GONE );
            holder.send.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.send.setIndeterminateProgressMode(true);
            if (msg.isFromMe()) {
                if (msg.getProg() == 100) {
                    holder.send.setVisibility(View.GONE);

                } else if (msg.getProg() == -1)
                    holder.send.setText("اعادة ارسال");
                else if (msg.getProg() == 0)
                    holder.send.setText("ارسال");

                else  if(UploadDownloadTasks.containsKey(msg.getId())) {
                    int value;
                    try {
                        value = Integer.parseInt(UploadDownloadTasks.get(msg.getId().replaceAll("[\\D]", "")));
                    }catch ( NumberFormatException e){value=msg.getProg();}
                    holder.send.setText(""+value);
                    holder.send.setProgress(value);
                }
                else { holder.send.setText(""+msg.getProg());
                    holder.send.setProgress(msg.getProg());}
                File file = new File(msg.getUri());
                if (!ctx.isFinishing()) {
                    Glide.with(ctx).load(file)
                            .apply(
                                    new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))
                                            .override(400, 400)
                            )
                            .into(holder.imageView);
                }

            } else {
                holder.send.setText("تحميل");
                if (msg.getProg() == 100) {

                    holder.send.setVisibility( View.GONE);
                    File file = new File(msg.getUri());
                    if (!ctx.isFinishing()) {
                        Glide.with(ctx).load(file)
                                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))
                                        .override(400, 400)
                                )

                                .into(holder.imageView);
                    }


                } else if (msg.getProg() == -1 || msg.getProg() == 0) {
                    if (!ctx.isFinishing()) {
                        Glide.with(ctx).load(R.drawable.attach_gallery)
                                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))
                                        .override(400, 400)
                                )

                                .into(holder.imageView);
                    }

                }else {
                    if (!ctx.isFinishing()) {
                        Glide.with(ctx).load(R.drawable.attach_gallery)
                                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))
                                        .override(400, 400)
                                )
                                .into(holder.imageView);
                    }
                    if(UploadDownloadTasks.containsKey(msg.getId())){ int value;
                        try {
                            value = Integer.parseInt(UploadDownloadTasks.get(msg.getId().replaceAll("[\\D]", "")));
                        }catch ( NumberFormatException e){value=msg.getProg();}
                        holder.send.setText(""+value);
                        holder.send.setProgress(value);
                    }else
                    {
                        holder.send.setText(""+msg.getProg());
                        holder.send.setProgress(msg.getProg());
                    }
                }


            }


        } else if (msg.getType().contains("audio")) {
            holder.send.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.playaudio.setVisibility( View.VISIBLE );
            // At -1 or 0 the icon shows which transfer a tap will start: up for an own message,
            // down for a received one.
            if (msg.getProg() == -1 || msg.getProg() == 0) {

                if (msg.isFromMe()) {
                    holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_up)), (ctx.getResources().getDrawable(R.drawable.ic_up)));
                }else
                    holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_dwon)), (ctx.getResources().getDrawable(R.drawable.ic_dwon)));

            }
            if(UploadDownloadTasks.containsKey(msg.getId())){
                int value;
                try {
                    value = Integer.parseInt(UploadDownloadTasks.get(msg.getId().replaceAll("[\\D]", "")));
                }catch ( NumberFormatException e){value=msg.getProg();}
                holder.playaudio.setProgress(value);
            }else {
                holder.playaudio.showProgress(false);
                holder.playaudio.setProgress(0);
            }
            if (msg.getProg() == 100) {
                // restore the playback progress of a message that is playing
                if(MediaTasks.containsKey(msg.getId())){

                    holder.playaudio.showProgress(true);
                    holder.playaudio.setProgress(MediaTasks.get(msg.getId()));
                    holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_fab_paus)), (ctx.getResources().getDrawable(R.drawable.ic_fab_paus)));


                }else{
                    holder.playaudio.showProgress(false);
                    holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_fab_play)), (ctx.getResources().getDrawable(R.drawable.ic_fab_play)));
                }


            }
            // As in room rows, a tap transfers until progress is 100, then plays.
            holder.playaudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(msg.getProg()!=100)
                    {
                        if (!UploadDownloadTasks.containsKey(msg.getId())) {
                            if (msg.isFromMe())
                                new UploadAudioToServer(holder, msg).execute();
                            else
                                new ChatDetailsListAdapter.loadAudioTask(holder, msg).execute();
                        }
                    } else{
                        ActivityChatDetails.startPlay(msg);
                    }

                }
            });

        } else {

            holder.playaudio.setVisibility( View.GONE );
            holder.send.setVisibility(View.GONE);

            holder.imageView.setVisibility(View.GONE);
        }

    }


    /**
     * The conference suffix is appended when missing. The chat opens only for a room already
     * joined on the current account; otherwise the tap does nothing. CLEAR_TOP removes activities
     * above an existing chat screen, and any exception from starting it is dropped.
     */
    private void goRoom(String text) {
       String  jid=text;
        if(!text.contains("@conference.chatserver.example"))
            jid=text+"@conference.chatserver.example";
               if(service.getJoinedConferences(MelodyService.currentAccount).containsKey(jid)) {
                   try {
                       Intent chat = new Intent(ctx, ActivityChatDetails.class);
                       chat.putExtra("jid", jid);
                       chat.putExtra("account", MelodyService.currentAccount);
                       chat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       ctx.startActivity(chat);
                   } catch (Exception e) {
                   }
               }
            }

    /**
     * Hands the tapped address to Member.addDialog with the adapter's activity.
     */
    private  void addFriend(String text) {
        Member.addDialog( ctx, text);
    }

    /**
     * Checks folder containment by canonical path. A base that does not end in the separator names
     * a file prefix, so its parent is used: base "/x/img" checks against "/x/". Canonical paths
     * resolve ".." and links, so "/x/img/../../y" falls outside. The separator added to dirPath
     * stops "/x/imgs" from counting as inside "/x/img". An IO error or a missing parent gives
     * false.
     */
    private static boolean isInsideFolder(String base, String fullPath) {
        try {
            File dir = new File(base).getAbsoluteFile();
            if (!base.isEmpty() && !base.endsWith(File.separator))
                dir = dir.getParentFile();
            if (dir == null)
                return false;
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator))
                dirPath = dirPath + File.separator;
            return new File(fullPath).getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Caches the views of one inflated row in its tag. It is reused across messages as rows are
     * recycled.
     */
    private static class ViewHolder {
        ImageView image_status;
        ImageView avater;
        CardView lyt_thread;
       LinearLayout lyt_parent;
        EmojiTextViewz message;
        CircularProgressButton send;
        FabButton playaudio;
        View selectionBar;
        ImageView imageView;
        /**
         * toggleAudio stores the player's start position in ms in timeElapsed1.
         */
        double finalTime1 =0,timeElapsed1=0;
    }

    /**
     * Builds a Picasso target that saves the loaded bitmap as a JPEG in the image folder and then
     * points the message at it with progress 100. Picasso holds targets only weakly, so the caller
     * must keep a reference until loading ends.
     */
    private static Target getTarget(final Activity mMainContext, final String file, final ChatsDetails msg) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // Picasso calls targets on the main thread, so compressing and writing are moved
                // to a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = Constants.Imager;
                        File folder = new File(path);
                        if(!folder.exists())
                            folder.mkdirs();
                        String files1=path+file;

                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(files1);
                            // JPEG at quality 80. Any IO error leaves the message unchanged.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.flush();
                            out.close();
                            // The message fields change on the background thread and nothing
                            // redraws the list here, so the new state shows at the next bind.
                            msg.setProg(100);
                            msg.setUri(files1);

                        } catch (IOException e) {
                        }
                    }
                }).start();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        return target;
    }
    /**
     * Toggles playback for one message. The first click creates and starts a player and adds the
     * message to MediaTasks. A click while playing pauses. A click while paused only drops the
     * entry, so the next click creates a fresh player from the start.
     */
    private void toggleAudio(ViewHolder holder,ChatsDetails details) {
                    final File file = new File(details.getUri());

        if(!MediaTasks.containsKey(details.getId()))
        {
            MediaTasks.put(details.getId(),1);
            // A new player is created for each start. The shared mediaPlayer1 is replaced, so only
            // the latest message has playback controlled through it.
            mediaPlayer1 = MediaPlayer.create(ctx, Uri.parse(details.getUri()));
            mediaPlayer1.start();holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_fab_paus)), (ctx.getResources().getDrawable(R.drawable.ic_fab_paus)));

            holder.timeElapsed1= mediaPlayer1.getCurrentPosition();
            holder.playaudio.showProgress(true);
            // Starts the 100 ms ticker that moves this row's ring and keeps MediaTasks current.
            updateSeekBarTime1(holder,false,details);
        }else {

            holder.playaudio.setIcon((ctx.getResources().getDrawable(R.drawable.ic_fab_play)), (ctx.getResources().getDrawable(R.drawable.ic_fab_play)));
            if(mediaPlayer1 != null && mediaPlayer1.isPlaying()){
            mediaPlayer1.pause();
            holder.playaudio.showProgress(false);}
            else  MediaTasks.remove(details.getId());
        }
    }

}
