/*
 * Finds and shows avatar bitmaps for chat jids using three stores: an in-memory table held by
 * MelodyService, the shared Global.bitmapCache, and files under Constants.PATH named after the jid
 * with every "/" turned into "%". The static loadAvatar-style methods post their work to the UI
 * thread. They look in memory first, then decode the file if one exists, and otherwise start a
 * LoadAvatar task that fetches the jid's vCard over the current account's XMPP connection, writes
 * its photo to that file and records the path on the contact. The shared activeChats table lets
 * the methods that consult it start at most one fetch per jid string and account. The instance
 * methods serve views from Global.bitmapCache and fill it in the background through
 * DecodeAvatarTask, which announces each new bitmap with an AVATAR_CHANGED event so views can bind
 * again.
 */
package org.jalsazo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.Contactx;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.Global;
import org.jalsazo.android.talk.PlatformUtils;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.VCard;

public class Avatars {
    public static String aq = "o";

    /**
     * Avatar size in density-independent units, multiplied by the display density where used; for
     * example, 52 at density 2.0 gives a 104-pixel view width and decode target.
     */
    private static int avatarHeight = 52;
    private static int avatarWidth = 52;
    private static int avatarHeighten = 280;
    private static int avatarWidths = 280;

    /**
     * Maps each account (keyed by MelodyService.currentAccount) to the jids for which a LoadAvatar
     * task has already been started. This class only ever adds entries, so a jid whose vCard has
     * no photo, or whose fetch failed, is not requested again through these methods for that
     * account while the process lives.
     */
    private static Hashtable<String, List<String>> activeChats = new Hashtable<String, List<String>>();
    /**
     * Needed only by loadFromFile, which reads from this context's private files.
     */
    private Context mContext;
    /**
     * Set by loadAvatar(String) just before it queues a PresenceAvatarRequest, which reads this
     * field when it runs.
     */
    private static MelodyService service;

    public Avatars(Context context) {
        this.mContext = context;
    }


    /**
     * Shows the avatar for jid in image, fetching it if needed. The new thread only posts a
     * Runnable to the UI thread, so the cache lookup, the file decode and the view update all run
     * there in one pass. If no bitmap is found, a placeholder is shown now and a fetched photo
     * only appears on a later call.
     */
    public static void loadAvatar(final Activity activity, final String jid,
                                  final ImageView image, final boolean isMuc) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Bitmap bitmap = null;
                        MelodyService melodyService = MelodyService
                                .getInstance();
                        Hashtable<String, Bitmap> avatarsHash = melodyService
                                .getAvatarsHash();
                        try {
                            // Memory and disk both use the jid with "/" replaced by "%", so
                            // "room@conf/nick" maps to the key and file name "room@conf%nick".
                            if (avatarsHash.containsKey(jid.replace("/", "%"))) {
                                bitmap = avatarsHash.get(jid.replace("/", "%"));
                            } else {
                                String hash = Constants.PATH + "/"
                                        + jid.replace("/", "%");
                                if (new File(hash).exists()) {
                                    // The decode target is 200dp, larger than the 52dp view width
                                    // set below; at density 1.5 it is 300 by 300 pixels.
                                    int width = (int) (200 * activity
                                            .getResources().getDisplayMetrics().density);
                                    int height = (int) (200 * activity
                                            .getResources().getDisplayMetrics().density);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // First decode with inJustDecodeBounds=true to check dimensions
                                    options.inJustDecodeBounds = true;
                                    // With inJustDecodeBounds set, this pass only fills
                                    // options.outWidth and outHeight and returns null, so bitmap
                                    // is still null if the next step throws.
                                    bitmap = BitmapFactory.decodeFile(hash,
                                            options);
                                    try {
                                        // Calculate inSampleSize
                                        options.inSampleSize = Pictures
                                                .calculateInSampleSize(options,
                                                        width, height);
                                        // Decode bitmap with inSampleSize set
                                        options.inJustDecodeBounds = false;
                                        bitmap = BitmapFactory.decodeFile(hash,
                                                options);
                                        // Cached under the same "%" key so later calls for this
                                        // jid skip the file.
                                        avatarsHash.put(
                                                jid.replace("/", "%"), bitmap);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    // Only contacts whose presence is available are fetched. Any
                                    // exception here, such as from the presence lookup, is caught
                                    // by the outer handler and leaves bitmap null, so a
                                    // placeholder is still shown.
                                    if (melodyService.getPresence(MelodyService.currentAccount, jid).isAvailable()) {
                                        // Only the first request per jid and account starts a
                                        // fetch; repeated calls while it runs, or after it ended
                                        // without a file, start nothing.
                                        if (activeChats.containsKey(MelodyService.currentAccount)) {
                                            List<String> activeChat = activeChats
                                                    .get(MelodyService.currentAccount);
                                            if (!activeChat.contains(jid.replace("/", "%"))) {
                                                activeChat.add(jid.replace("/", "%"));
                                                LoadAvatar loadAvatar = new LoadAvatar(
                                                        MelodyService.getInstance()
                                                                .getConnection(MelodyService.currentAccount),
                                                        jid.replace("/", "%"));
                                                loadAvatar.execute();
                                            }
                                        } else {
                                            // For the first jid of this account, the list is
                                            // created and registered before the fetch starts, so a
                                            // second call already sees the jid.
                                            List<String> activeChat = new ArrayList<String>();
                                            activeChat.add(jid.replace("/", "%"));
                                            activeChats.put(MelodyService.currentAccount, activeChat);
                                            LoadAvatar loadAvatar = new LoadAvatar(
                                                    MelodyService.getInstance()
                                                            .getConnection(MelodyService.currentAccount),
                                                    jid.replace("/", "%"));
                                            loadAvatar.execute();
                                        }
                                    }
                                }


                            }
                        } catch (Exception e) {
                        }

                        // A null image means the call only fills the cache or starts a fetch.
                        if (image != null) {

                            // Only the width is forced, to 52dp in pixels; the height keeps
                            // whatever the layout params hold.
                            int preferredWidth = (int) (avatarWidth * activity
                                    .getResources().getDisplayMetrics().density);
                            ViewGroup.LayoutParams lp = image.getLayoutParams();
                            lp.width = preferredWidth;
                            image.setLayoutParams(lp);
                            if (bitmap != null) {
                                image.setImageBitmap(bitmap);
                            } else {

                                // For a group the method returns before setVisibility, so the view
                                // keeps its current visibility; the other paths make it VISIBLE.
                                if (isMuc) {
                                    image.setImageResource(R.drawable.avatar_group);
                                    return;
                                } else {
                                    // A bare room jid on the conference host, with no resource
                                    // part, gets the group icon even when isMuc is false; an
                                    // occupant jid with a resource gets the contact icon.
                                    if (jid.contains("@conference.chat.example") == true && StringUtils.parseResource(jid).length() < 1) {

                                        image.setImageResource(R.drawable.avatar_group);
                                    } else {
                                        image.setImageResource(R.drawable.avatar_contact);
                                    }
                                }
                            }
                            image.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };
        thread.start();
    }

/**
 * Downloads a room's avatar image over HTTP from a fixed upload path built from the room name
 * passed through Tools.convertUnicode. It stores the image under Constants.PATH using the same "/"
 * to "%" naming. doInBackground ignores params. It returns the stored path on success, "" if the
 * file is missing afterwards or an IOException occurs, and "error" if the URL cannot be built.
 */
public static class LoadAvatarRoom extends AsyncTask<String, String, String> {
    private String room;

    public LoadAvatarRoom(String room) {
        this.room = room;
    }

    protected String doInBackground(String... params) {
        BufferedInputStream in = null;
        FileOutputStream fos = null, fos2 = null;
        // Follows the same naming rule as the other avatar files, so the loadAvatar methods find
        // the downloaded file.
        String justFilename = room.toString().replace("/", "%");
        String urlFilename = "http://media.example/upload/avaterRoom/" + Tools.convertUnicode(room.toString()) + ".jpg";

        URL mURL = null;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(urlFilename.getBytes(Charset.forName("UTF8")));
            md.digest();
        } catch (final NoSuchAlgorithmException ignoredException) {
        }
        String path = Constants.PATH + "/" + justFilename;

        try {

            mURL = new URL(urlFilename);
        } catch (MalformedURLException mue) {
            // A malformed URL returns the distinct value "error", separate from the "" of a failed
            // download.
            return "error";
        }

        try {
            mURL.openConnection();

            in = new BufferedInputStream(new URL(urlFilename).openStream());
            // Opening the stream truncates any existing file at this path before any bytes arrive.
            fos = new FileOutputStream(path);
            fos2 = new FileOutputStream(Constants.PATH + "/" + room.replace("/", "%"));
            byte[] data = new byte[1024];
            int x = 0;
            // read returns -1 only at end of stream, which ends the loop; each chunk is at most
            // 1024 bytes and is written exactly as read.
            while ((x = in.read(data, 0, 1024)) >= 0) {
                fos.write(data, 0, x);
            }
            in.close();
            fos.close();
            fos2.close();
            File f = new File(path);
            if (f.exists()) {
                // On success the returned path is the same file name rebuilt; for example, room
                // "a@b/c" gives Constants.PATH + "/a@b%c".
                path = Constants.PATH + "/" + room.toString().replace("/", "%");
            } else {
                path = "";
            }

            return path;

        } catch (IOException ioe) {
            // Closes whatever was opened before the failure, then falls through to return "".
            try {
                if (in != null) in.close();
                if (fos != null) fos.close();
                if (fos2 != null) fos2.close();
            } catch (IOException e) {
            }
        }
        return "";
    }
}

    /**
     * Starts a StartLoadAvatarMember fetch for jid when its presence is available, without
     * consulting activeChats or any cache, so every call can start a task. The task itself skips
     * jids that already have a file. The presence check runs on the UI thread, and image is never
     * touched.
     */
    public static void loadAvatarMember(final Activity activity, final String jid,
                                         final ImageView image) {


        final Thread thread = new Thread() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MelodyService melodyService = MelodyService
                                .getInstance();
                        try {
                            if (melodyService.getPresence(MelodyService.currentAccount, jid).isAvailable()) {
                                StartLoadAvatarMember loadAvatar = new StartLoadAvatarMember(
                                        MelodyService.getInstance()
                                                .getConnection(MelodyService.currentAccount),
                                        jid.replace("/", "%"));
                                loadAvatar.execute();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        thread.start();
    }

	/**
	 * Variant of loadAvatar that uses jid exactly as given for the memory key and the file name,
	 * and decodes to the 52dp view size. After a successful decode it also records the file path
	 * on the matching contact. When no file exists it starts a fetch without checking presence,
	 * deduplicated in activeChats by the raw jid, and passes LoadAvatar the jid with "%" turned
	 * back into "/".
	 */
	public static void loadAvatarx(final Activity activity, final String jid,
			final ImageView image, final boolean isMuc) {

		final Thread thread = new Thread() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Bitmap bitmap = null;
						MelodyService melodyService = MelodyService
								.getInstance();
						Hashtable<String, Bitmap> avatarsHash = melodyService
								.getAvatarsHash();
						melodyService.getNotAvatarsHash();

						try {
							if (avatarsHash.containsKey(jid)) {
								bitmap = avatarsHash.get(jid);
							} else {
								String hash = Constants.PATH + "/" + jid;
								if (new File(hash).exists()) {
									// Here the decode target is 52 by 52dp, for example 156 by 156
									// pixels at density 3.0.
									int width = (int) (avatarWidth * activity
											.getResources().getDisplayMetrics().density);
									int height = (int) (avatarHeight * activity
											.getResources().getDisplayMetrics().density);
									BitmapFactory.Options options = new BitmapFactory.Options();
									// First decode with inJustDecodeBounds=true to check dimensions
									options.inJustDecodeBounds = true;
									bitmap = BitmapFactory.decodeFile(hash,
											options);
									try {
										// Calculate inSampleSize
										options.inSampleSize = Pictures
												.calculateInSampleSize(options,
														width, height);
										// Decode bitmap with inSampleSize set
										options.inJustDecodeBounds = false;
										bitmap = BitmapFactory.decodeFile(hash,
												options);
										avatarsHash.put(jid, bitmap);

                                        // Finds or creates the contact for jid, then stores the
                                        // file path as its avatarHash and pushes the change
                                        // through contactListener. A new contact gets one of three
                                        // types from checks on "conference" in jid and on the
                                        // resource parsed from it, and is stored with the "%" form
                                        // of jid.
                                        Contact contact = null;
                                        if (Global.contactListener.getContact(jid) == null) {
                                            contact = new Contact();
                                            if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                                                contact.type = Contact.Type.room;
                                            } else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
                                                contact.type = Contact.Type.chatroom;
                                            } else {
                                                contact.type = Contact.Type.user;
                                            }
                                            contact.jid = jid.replace("/", "%");
                                            Global.contactListener.addContact(contact);
                                        } else {

                                            contact = Global.contactListener.getContact(jid);
                                        }

                                        // avatarHash holds a file path here, which getAvatarForJid
                                        // later reads directly as the file to decode.
                                        contact.avatarHash = hash;
                                        Global.contactListener.updateContact(contact);


									} catch (Exception e) {
									}
								} else {
									if (activeChats
											.containsKey(MelodyService.currentAccount)) {
										List<String> activeChat = activeChats
												.get(MelodyService.currentAccount);
										// Deduplication uses the jid as given, so "a%b" and "a/b"
										// count as different entries here, while loadAvatar would
										// treat both as "a%b".
										if (activeChat.contains(jid) == false) {
											activeChat.add(jid);
											LoadAvatar loadAvatar = new LoadAvatar(
													MelodyService.getInstance()
															.getConnection(MelodyService.currentAccount),
													jid.replaceAll(
															"%", "/"));
											loadAvatar.execute();
										}
									} else {
										List<String> activeChat = new ArrayList<String>();
										activeChat.add(jid);
										activeChats.put(MelodyService.currentAccount,
												activeChat);
										LoadAvatar loadAvatar = new LoadAvatar(
												MelodyService.getInstance()
														.getConnection(MelodyService.currentAccount),
												jid.replaceAll("%", "/"));
										loadAvatar.execute();
									}
								}
							}
						} catch (Exception e) {
						}

						if (image != null) {

							int preferredWidth = (int) (avatarWidth * activity
									.getResources().getDisplayMetrics().density);
							ViewGroup.LayoutParams lp = image
									.getLayoutParams();
							lp.width = preferredWidth;
							image.setLayoutParams(lp);

							if (bitmap != null) {
								image.setImageBitmap(bitmap);
							} else {

								if (isMuc) {
									image.setImageResource(R.drawable.avatar_group);
									return;
								} else {image.setImageResource(R.drawable.avatar_contact);}
							}
							image.setVisibility(android.view.View.VISIBLE);
						}
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Shorthand with isMuc false; unlike loadAvatar, loadAvatarx applies no host check, so a bare
	 * conference jid gets the contact icon here.
	 */
	public static void loadAvatarx(final Activity activity, final String jid,
			final ImageView image) {

		loadAvatarx(activity, jid, image, false);
	}
	/**
	 * Shorthand with isMuc false; loadAvatar still shows the group icon for a bare room jid on the
	 * conference host.
	 */
	public static void loadAvatar(final Activity activity, final String jid,
			final ImageView image) {

		loadAvatar(activity, jid, image, false);
	}


    /**
     * Same flow and keys as loadAvatar, except that the file is decoded to the 52dp view size
     * instead of 200dp and the presence check and fetch sit in their own try block.
     */
    public static void loadAvatarno(final Activity activity, final String jid,
                                    final ImageView image, final boolean isMuc) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Bitmap bitmap = null;
                        MelodyService melodyService = MelodyService
                                .getInstance();
                        Hashtable<String, Bitmap> avatarsHash = melodyService
                                .getAvatarsHash();

                        try {
                            if (avatarsHash.containsKey(jid.replace("/", "%"))) {
                                bitmap = avatarsHash.get(jid.replace("/", "%"));
                            } else {
                                String hash = Constants.PATH + "/"
                                        + jid.replace("/", "%");
                                if (new File(hash).exists()) {
                                    int width = (int) (avatarWidth * activity
                                            .getResources().getDisplayMetrics().density);
                                    int height = (int) (avatarHeight * activity
                                            .getResources().getDisplayMetrics().density);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // First decode with inJustDecodeBounds=true to check dimensions
                                    options.inJustDecodeBounds = true;
                                    bitmap = BitmapFactory.decodeFile(hash,
                                            options);
                                    try {
                                        // Calculate inSampleSize
                                        options.inSampleSize = Pictures
                                                .calculateInSampleSize(options,
                                                        width, height);
                                        // Decode bitmap with inSampleSize set
                                        options.inJustDecodeBounds = false;
                                        bitmap = BitmapFactory.decodeFile(hash,
                                                options);
                                        avatarsHash.put(
                                                jid.replace("/", "%"), bitmap);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    try {
                                        if (melodyService.getPresence(MelodyService.currentAccount, jid).isAvailable()) {
                                            if (activeChats.containsKey(MelodyService.currentAccount)) {
                                                List<String> activeChat = activeChats
                                                        .get(MelodyService.currentAccount);
                                                if (!activeChat.contains(jid.replace("/", "%"))) {
                                                    activeChat.add(jid.replace("/", "%"));
                                                    LoadAvatar loadAvatar = new LoadAvatar(
                                                            MelodyService.getInstance()
                                                                    .getConnection(MelodyService.currentAccount),
                                                            jid.replace("/", "%"));
                                                    loadAvatar.execute();
                                                }
                                            } else {
                                                List<String> activeChat = new ArrayList<String>();
                                                activeChat.add(jid.replace("/", "%"));
                                                activeChats.put(MelodyService.currentAccount, activeChat);
                                                LoadAvatar loadAvatar = new LoadAvatar(
                                                        MelodyService.getInstance()
                                                                .getConnection(MelodyService.currentAccount),
                                                        jid.replace("/", "%"));
                                                loadAvatar.execute();
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                        if (image != null) {

                            int preferredWidth = (int) (avatarWidth * activity
                                    .getResources().getDisplayMetrics().density);
                            ViewGroup.LayoutParams lp = image.getLayoutParams();
                            lp.width = preferredWidth;
                            image.setLayoutParams(lp);
                            if (bitmap != null) {
                                image.setImageBitmap(bitmap);
                            } else {

                                if (isMuc) {
                                    image.setImageResource(R.drawable.avatar_group);
                                    return;
                                } else {
                                    if (jid.contains("@conference.chat.example") == true && StringUtils.parseResource(jid).length() < 1) {

                                        image.setImageResource(R.drawable.avatar_group);
                                    } else {
                                        image.setImageResource(R.drawable.avatar_contact);
                                    }
                                }
                            }
                            image.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Returns only what Global.bitmapCache already holds for jid and never decodes or fetches.
     * With an empty hash it returns null when no file exists for the "%" form of jid; a non-empty
     * hash skips that check. hash must not be null, since its length is read first.
     */
    public Bitmap getAvatarForRoom(final String jid, final String hash) {
        if (hash.length() == 0) {
            String filename1 = Constants.PATH + "/" + jid.replace("/", "%");
            File file = new File(filename1);

            if (!file.exists()) {
                return null;
            }
        }

        Bitmap cachedBitmap = Global.bitmapCache.get(jid);
        if (cachedBitmap != null) {
            return cachedBitmap;
        }


        return null;
    }

    /**
     * Binds a room view. The group icon stands in whenever no cached bitmap is ready, including
     * while getAvatarForJid decodes one in the background. The jid is passed in "%" form, which is
     * also the key the decoded bitmap is cached under.
     */
    public void setBitmapForContactRoom(Contactx Contactx, ImageView imageView) {
        if (Contactx != null) {
            Bitmap bitmap = getAvatarForJid(Contactx.jid.replace("/", "%"), Contactx.avatarHash);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.avatar_group);
            }
        } else {
            imageView.setImageResource(R.drawable.avatar_group);
        }
    }

    /**
     * Contact counterpart of setBitmapForContactRoom, using the contact icon as the placeholder.
     */
    public void setBitmapForContact(Contact contact, ImageView imageView) {
        if (contact != null) {
            Bitmap bitmap = getAvatarForJid(contact.jid.replace("/", "%"), contact.avatarHash);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.avatar_contact);
            }
        } else {
            imageView.setImageResource(R.drawable.avatar_contact);
        }
    }

    /**
     * Returns the cached bitmap for jid, or null after starting a background decode. An empty hash
     * means the avatar file is located by jid (with "/" as "%") and that path becomes the file to
     * read. A non-empty hash is used directly as the file path without an existence check, so a
     * missing file ends as a caught IOException inside the task.
     */
    public Bitmap getAvatarForJid(final String jid, String hash) {
        if (hash.length() == 0) {
            String filename = Constants.PATH + "/" + jid.replace("/", "%");
            File file = new File(filename);

            if (!file.exists()) {
                return null;
            } else {
                hash = filename;
            }
        }

        // Every call that misses the cache starts a new task, so two views bound before the first
        // decode finishes decode the same file twice.
        Bitmap cachedBitmap = Global.bitmapCache.get(jid);
        if (cachedBitmap != null) {
            return cachedBitmap;
        }

        // The filename and hash arguments receive the same path; the task reads the file through
        // its hash field.
        DecodeAvatarTask decodeAvatarTask = new DecodeAvatarTask(hash, jid, hash);
        decodeAvatarTask.execute();

        return null;
    }

    /**
     * Reads the whole avatar file off the UI thread and decodes it to about 64 by 64 pixels. On
     * the UI thread it then caches the bitmap under jid and fires AVATAR_CHANGED carrying jid and
     * hash, so bound views can call getAvatarForJid again and hit the cache. As an inner class it
     * keeps a reference to its Avatars instance to reach decodeBitmap.
     */
    class DecodeAvatarTask extends AsyncTask<String, Void, Bitmap> {
        private final String filename;
        private final String jid;
        private final String hash;

        DecodeAvatarTask(String filename, String jid, String hash) {
            this.filename = filename;
            this.jid = jid;
            this.hash = hash;
        }

        protected Bitmap doInBackground(String... url) {
            try {
                byte[] bdata = readFile(hash);
                // The 64 by 64 target is in raw pixels and is not scaled by display density.
                if (bdata != null) return decodeBitmap(bdata, 64, 64);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Bitmap result) {
            // A failed read or decode leaves the cache empty for jid and sends no event, so the
            // next bind tries again.
            if (result != null) {
                Global.bitmapCache.put(jid, result);
                Bundle b = new Bundle();
                b.putString("jid", jid);
                b.putString("hash", hash);
                Global.eventListener.sendEvent(EventListener.AVATAR_CHANGED, "", b, null);
            }
        }
    }

    /**
     * Decodes in two passes. The first pass only reads the image size,
     * PlatformUtils.calculateInSampleSize turns that size and the wanted size into a sample
     * factor, and the second pass decodes at the reduced size. Null data returns null, and so does
     * any Throwable, including OutOfMemoryError.
     */
    public Bitmap decodeBitmap(byte[] data, int defaultWidth, int defaultHeight) {
        if (data == null)
            return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int width = defaultWidth, height = defaultHeight;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = PlatformUtils.calculateInSampleSize(
                    options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Throwable t) {
        }
        return null;
    }

    public static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    /**
     * Reads the entire file into one array; the finally block closes the file whether the read
     * succeeds or throws.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // The cast check rejects any length above Integer.MAX_VALUE. For example, 2147483648
            // bytes casts to -2147483648, which differs from the long, so an IOException is thrown
            // instead of a negative array size.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // readFully throws EOFException if the file holds fewer bytes than the length read
            // above, for example when it shrank in between.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Reads a file from the app's private storage through mContext. It returns null if the file
     * does not exist, is empty, or any error occurs. The buffer size comes from available(), and a
     * single read call fills it.
     */
    public byte[] loadFromFile(String filename) {
        byte[] result = null;
        try {
            FileInputStream fos = mContext.openFileInput(filename);
            int len = fos.available();
            if (len > 0) {
                result = new byte[len];
                fos.read(result);
            }
            fos.close();
        } catch (Throwable t) {
        }
        return result;
    }


    /**
     * Requests a background vCard fetch for jid without touching any view. The jid is converted to
     * the "%" form before queuing, and PresenceAvatarRequest also uses that form for its presence
     * check.
     */
    public static void loadAvatar(String jid) {
        service = MelodyService.getInstance();
        service.runOnUiThread(new PresenceAvatarRequest(jid.replace("/", "%")));


    }

    /**
     * Applies the same presence gate and activeChats deduplication as loadAvatar, through the
     * static service field set by loadAvatar(String). Any exception, such as from the presence
     * lookup, is swallowed and nothing is fetched.
     */
    static class PresenceAvatarRequest implements Runnable {
        private final String jid;

        PresenceAvatarRequest(String fjid) {
            this.jid = fjid;
        }

        public void run() {

            try {
                if (service.getPresence(MelodyService.currentAccount, jid).isAvailable()) {

                    if (activeChats.containsKey(MelodyService.currentAccount)) {
                        List<String> activeChat = activeChats.get(MelodyService.currentAccount);
                        // jid already holds the "%" form, so these replace calls leave it
                        // unchanged.
                        if (!activeChat.contains(jid.replace("/", "%"))) {
                            activeChat.add(jid.replace("/", "%"));
                            LoadAvatar loadAvatar = new LoadAvatar(
                                    MelodyService.getInstance().getConnection(MelodyService.currentAccount),
                                    jid.replace("/", "%"));
                            loadAvatar.execute();
                        }
                    } else {
                        List<String> activeChat = new ArrayList<String>();
                        activeChat.add(jid.replace("/", "%"));
                        activeChats.put(MelodyService.currentAccount, activeChat);
                        LoadAvatar loadAvatar = new LoadAvatar(
                                MelodyService.getInstance().getConnection(MelodyService.currentAccount),
                                jid.replace("/", "%"));
                        loadAvatar.execute();
                    }


                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Fetches a jid's vCard photo over the given connection, saves it under Constants.PATH, and
     * then records the file path as the contact's avatarHash. jid is expected in the "%" form and
     * is turned back into "/" only for the vCard request.
     */
    private static class LoadAvatar extends AsyncTask<Void, Void, Void> {
        private XMPPConnection connection;
        private String jid;

        public LoadAvatar(XMPPConnection connection, String jid) {
            this.connection = connection;
            this.jid = jid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File file = new File(Constants.PATH);
            // mkdir creates only the last directory level and does nothing if it already exists.
            // If the directory is still missing, list returns null and the resulting exception is
            // swallowed below.
            file.mkdir();
            try {
                String[] listFiles = file.list(new Filter(jid));
                // Any file for the jid or for one of its resources already counts as a cached
                // avatar, so no network request is made.
                if (listFiles.length > 0) {
                    return null;
                }

                VCard v = new VCard();
                v.load(connection, jid.replace("%", "/"));
                byte[] avatar = v.getAvatar();
                // A vCard without a photo writes no file and changes no contact; the broadcasts in
                // onPostExecute still follow.
                if (avatar != null) {
                    FileOutputStream fos = new FileOutputStream(Constants.PATH
                            + "/" + jid.replace("/", "%"));
                    try {
                        fos.write(avatar);
                    } finally {
                        fos.close();
                    }

                    String hash = Constants.PATH + "/"
                            + jid.replace("/", "%");
                    if (new File(hash).exists()) {


                        Contact contact = null;
                        // Finds or creates the contact the same way loadAvatarx does, keyed here
                        // by the "%" form that this task receives.
                        if (Global.contactListener.getContact(jid) == null) {
                            contact = new Contact();
                            if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                                contact.type = Contact.Type.room;
                            } else if (jid.contains("conference") && StringUtils.parseResource(jid) != "") {
                                contact.type = Contact.Type.chatroom;
                            } else {contact.type = Contact.Type.user;}
                            contact.jid = jid.replace("/", "%");
                            Global.contactListener.addContact(contact);
                        } else {

                            contact = Global.contactListener.getContact(jid);
                        }

                        contact.avatarHash = hash;
                        Global.contactListener.updateContact(contact);
                    }

                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after every task, including an early return or a swallowed error, so listeners
            // refresh even when no photo was stored.
            MelodyService.getInstance().sendBroadcast(new Intent("org.jalsazo.android.UPDATE"));
            MelodyService.getInstance().sendBroadcast(
                    new Intent("org.jalsazo.android.PRESENCE_CHANGED"));


        }
    }

    /**
     * Works like LoadAvatar, but creates the directory only when it is missing. After saving a
     * photo it sends an UPDATE_STATUS event with "CONTACT_UPDATED" and the jid instead of updating
     * the contact list.
     */
    private static class StartLoadAvatarMember extends
            AsyncTask<Void, Void, Void> {
        private XMPPConnection connection;
        private String jid;

        public StartLoadAvatarMember(XMPPConnection connection, String jid) {
            this.connection = connection;
            this.jid = jid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File file = new File(Constants.PATH);
            if (!file.exists()) {
                file.mkdir();
            }
            try {
                String[] listFiles = file.list(new Filter(jid));
                if (listFiles.length > 0) {
                    return null;
                }
                VCard v = new VCard();
                v.load(connection, jid.replace("%", "/"));
                byte[] avatar = v.getAvatar();
                if (avatar != null) {
                    FileOutputStream fos = new FileOutputStream(Constants.PATH
                            + "/" + jid.replace("/", "%"));
                    try {
                        fos.write(avatar);
                    } finally {
                        fos.close();
                    }
                    Bundle b = new Bundle();
                    b.putString("jid", jid);
                    Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "CONTACT_UPDATED", b, null);
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MelodyService.getInstance().sendBroadcast(
                    new Intent("org.jalsazo.android.UPDATE"));
            MelodyService.getInstance().sendBroadcast(
                    new Intent("org.jalsazo.android.PRESENCE_CHANGED"));
        }
    }

    /**
     * The jid's own file or one of its resources: "bob@host" matches "bob@host" and
     * "bob@host%phone", but not "xbob@host". Every resource of a jid counts as a cached avatar
     * for it.
     */
    private static class Filter implements FilenameFilter {
        private String jid;

        public Filter(String jid) {
            this.jid = jid;
        }

        /**
         * Both checks compare file names as exact strings, so jid must be in the same "%" form
         * that the files are written with.
         */
        public boolean accept(File file, String name) {
            return name.equals(jid) || name.startsWith(jid + "%");
        }

    }

    /**
     * Static twin of getAvatarForRoom: a cache-only lookup that never decodes or fetches. With an
     * empty hash it returns null unless the jid's file exists; hash must not be null.
     */
    public static Bitmap getAvatarMy(final String jid, String hash) {
        if (hash.length() == 0) {
            String filename1 = Constants.PATH + "/" + jid.replace("/", "%");
            File file = new File(filename1);

            if (!file.exists()) {
                return null;
            }
        }

        Bitmap cachedBitmap = Global.bitmapCache.get(jid);
        if (cachedBitmap != null) {
            return cachedBitmap;
        }


        return null;
    }

}
