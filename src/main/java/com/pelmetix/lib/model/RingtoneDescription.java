package com.pelmetix.lib.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore.Audio.Media;

import java.io.File;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.StrUtils;

/**
 * A title and uri pair. It persists as "title SPLITTER uri" through persist and parse, and also
 * travels as a Parcelable.
 */
public class RingtoneDescription implements Parcelable {

	private static final Uri[] MEDIA_STORES = new Uri[]{Media.EXTERNAL_CONTENT_URI, Media.INTERNAL_CONTENT_URI};

	/**
	 * Returns true, if specified uri likes to a file. I.e. if scheme is null, empty or "file"
	 *
	 * @param uri An uri to check
	 * @return a boolean
	 */
	private static boolean isFileScheme(Uri uri) {
		// A null or empty scheme counts as a file, so plain paths qualify. A null uri does not.
		if (uri != null) {
			String scheme = uri.getScheme();
			return  scheme == null || scheme.length() == 0 ||
					ContentResolver.SCHEME_FILE.equals(scheme);
		}
		return false;
  }

  /**
   * @param instance The instance to parse
   * @return Returns a new RingtoneDescription parsed from specified string or null, if parse fails (empty or null)
   */
	public static RingtoneDescription parse(String instance) {
    // Reads the persist format. Without a splitter the whole string is the uri. An empty title
    // becomes null. A file uri with no title takes its last path segment, e.g. "/sdcard/a.mp3"
    // gives title "a.mp3".
    if (StrUtils.isNullOrEmpty(instance)) {
      return null;
    }
    String title = null;
    Uri uri = null;
		int pos = instance.indexOf(SPLITTER);
    if (pos >= 0) {
      title = instance.substring(0, pos);
      instance = instance.substring(pos + SPLITTER.length()); 
    }
    if (title != null && title.length() == 0)
    	title = null;
		// Nothing after the splitter leaves uri null.
		if (instance.length() > 0)
			uri = Uri.parse(instance);
    if (title == null && uri != null && isFileScheme(uri))
    	title = uri.getLastPathSegment();
    return new RingtoneDescription(title, uri);
  }
  
	public String title;
	public Uri uri;
	
	/**
	 * parse splits at the first occurrence.
	 */
	private static final String SPLITTER = "\0|\0";

	/**
	 * Creates a new Ringtone description by specified uri. The uri may describe some 
	 * resource uri, or a plain document title. 
	 * @param uri The uri
	 * @see #tryQueryTitleForFileUri(boolean)
	 */
	public RingtoneDescription(Uri uri) {
		this.uri = uri;
	}
	
	private RingtoneDescription(String title, Uri uri) {
		this.title = title;
		this.uri = uri;
	}
	
	private RingtoneDescription(Parcel in) {
		// Must read in the same order writeToParcel writes.
		this.title = in.readString();
		this.uri = in.readParcelable(null);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeParcelable(uri, 0);
	}
	
	/**
   * Returns the description string of this object. It is a concatenation of all fields, separated by SPLITTER.
   * @return the string
   */
  public String persist() {
    StringBuilder sb = new StringBuilder();
    // When title is null the splitter is omitted too, so parse reads the whole string as the uri.
    // An empty title is written with the splitter and parsed back as null.
    if (title != null)
      sb.append(title).append(SPLITTER);
		if (uri != null)
			sb.append(uri.toString());
    return sb.toString();
  }
  
  @Override
	public String toString() {
		return String.valueOf(uri);
	}

	/**
	 * Returns title, queried from current uri.
	 * @return the queries title, or null if couldn't be queried from current {@link #uri}
	 */
	public String getTitleFromUri() {
		String ringtoneTitle = null;
		if (uri != null) {
			Ringtone ringtone = RingtoneManager.getRingtone(ExFactory.getContext(), uri);
			if (ringtone != null) {
				ringtoneTitle = ringtone.getTitle(ExFactory.getContext());
			}
		}
		return ringtoneTitle;
	}

	/**
	 * Never returns null: with both inputs null the result is "". The extension is stripped unless
	 * the dot is the first character. Example: ("Bell", "bell.ogg") gives "Bell (bell)" when
	 * equalsNonStrict returns at most 50.
	 */
	private static String buildTitleFromParts(String mediaStoreTitle, String filePart) {
		if (filePart != null) {
			int p = filePart.lastIndexOf('.');
			if (p > 0) {
				filePart = filePart.substring(0, p);
			}
		}
		if (mediaStoreTitle != null && filePart != null) {
			int dist = StrUtils.equalsNonStrict(mediaStoreTitle, filePart);
			if (dist <= 50) {
				mediaStoreTitle = mediaStoreTitle + " (" + filePart + ")";
			}
		} else if (mediaStoreTitle == null) {
			mediaStoreTitle = filePart != null ? filePart : "";
		}
		return mediaStoreTitle;
	}

	/**
	 * Returns true if a title already exists (unless force) or one was found. Returns false for a
	 * non-file uri or a failed lookup.
	 */
	public boolean tryQueryTitleForFileUri(boolean force) {
		if (this.uri == null || !isFileScheme(this.uri))
			return false;
		if (title == null || title.length() <= 0 || force) {
			// title is required, query media store
			Uri mediaContentUri = findContentUri(this.uri);
			if (mediaContentUri != null) {
				boolean result = false;
				Uri cUri = null;
				String mediaUriStr = mediaContentUri.toString();
				// The loop variable shadows the field, so this.uri is used inside.
				for (Uri uri : MEDIA_STORES) {
					if (mediaUriStr.startsWith(uri.toString())) {
						cUri = uri;
						break;
					}
				}
				if (cUri != null) {
					ContentResolver cr = ExFactory.getContentResolver();
					String extId = mediaContentUri.getLastPathSegment();
					String[] proj = new String[]{Media._ID, Media.DATA, Media.TITLE};
					Cursor cur = cr.query(cUri, proj, Media._ID + " = ?", new String[]{extId}, null);
					if (cur != null) {
						if (cur.moveToNext()) {
							String mediaStoreTitle = cur.getString(cur.getColumnIndex(Media.TITLE));
							String filePart = this.uri.getLastPathSegment();
							this.title = buildTitleFromParts(mediaStoreTitle, filePart);
							L.d("QueryTitle found MediaStore title='" + this.title + "'");
							result = true;
						}
						cur.close();
					}
				}
				return result;
			}
			return false;
		}
		return true; // has title, success
	}

	/**
	 * Joins parts from idx on with '/', e.g. ["", "sdcard", "a.mp3"] at 1 gives "sdcard/a.mp3".
	 */
	private static String makePath(String[] parts, int idx) {
		StringBuilder sb = new StringBuilder();
		for (int i = idx; i < parts.length; i++) {
			if (i > idx) sb.append('/');
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * Looks a file uri up in the media stores by path suffix, and by size when the file exists and
	 * is non-empty. "/sdcard/a.mp3" yields the patterns "/sdcard/a.mp3", "%/sdcard/a.mp3" and
	 * "%/a.mp3". Returns null when nothing matches; a non-file uri is returned unchanged.
	 */
	public static Uri findContentUri(Uri uri) {
		if (isFileScheme(uri)) {
			String path = uri.toString();
			if (path.startsWith(ContentResolver.SCHEME_FILE+"://"))
				path = path.substring((ContentResolver.SCHEME_FILE+"://").length());
			File file = new File(path);
			long fileLen = -1;
			if (file.exists()) {
				fileLen = file.length();
			}
			String[] parts = path.split("/");
			String[] selectionArgs = new String[parts.length];
			for (int i = 0; i < parts.length; i++) {
				selectionArgs[i] = makePath(parts, i);
				if (i > 0) {
					selectionArgs[i] = "%/"+selectionArgs[i];
				}
			}
			Uri res = null;
			String[] proj = new String[]{Media._ID};
			StringBuilder sb = new StringBuilder();
			if (fileLen > 0) {
				sb.append(Media.SIZE).append('=').append(fileLen);
				// 1=0 is false, so the condition reduces to the OR of the LIKE terms.
				sb.append(" AND (1=0");
			} else {
				sb.append("(1=0");
			}
			for (String s : selectionArgs) {
				sb.append(" OR ").append(Media.DATA).append(" LIKE ?");
			}
			sb.append(")");
			String sel = sb.toString();
			ContentResolver cr = ExFactory.getContentResolver();
			for (Uri cUri: MEDIA_STORES) {
				try {
					Cursor cur = cr.query(cUri, proj, sel, selectionArgs, null);
					if (cur != null) {
						if (cur.moveToFirst())
							res = Uri.withAppendedPath(cUri, cur.getString(0));
						cur.close();
					}
					if (res != null)
						break;
				} catch (Exception e) {
					// ignore failing store, try the next one
				}
			}
			uri = res;
		}
		return uri;
	}

	/**
	 * Attempts to find the content uri via {@link #findContentUri(Uri)} or returns the {@link #uri} itself, if could not find one.
	 * @return the resolved or this uri
	 */
	public Uri getContentUriOrAbsolute() {
		// Falls back to the stored uri when no media store entry is found.
		if (this.uri == null)
			return null;
		Uri uri = this.uri;
		if (isFileScheme(uri))
			uri = findContentUri(uri);
		if (uri == null)
			uri = this.uri;
		return uri;
	}

	/**
	 * Attempts to find MediaStore's content uri via {@link #findContentUri(Uri)}
	 * @return resolved uri or null
	 */
	public Uri getContentUri() {
		// Returns null for a file uri that has no media store entry.
		if (this.uri == null)
			return null;
		Uri uri = this.uri;
		if (isFileScheme(uri))
			uri = findContentUri(uri);
		return uri;
	}

	/**
	 * Returns true whenever the uri lies under this store, even without a matching row. In that
	 * case the title is the uri string. A found row turns the uri into a file uri built from DATA.
	 */
	private static boolean compareWithMediaStore(ContentResolver cr, Uri MEDIA_CONTENT, Uri uri, RingtoneDescription ret) {
		if (uri.toString().startsWith(MEDIA_CONTENT.toString())) {
			L.d("Ringtone " + uri.toString() + " is instance of " + MEDIA_CONTENT.toString());
			String extId = uri.getLastPathSegment();

			String[] proj = new String[]{Media._ID, Media.DATA, Media.TITLE};
			Cursor cur = cr.query(MEDIA_CONTENT, proj, Media._ID + " = ?", new String[]{extId}, null);
			if (cur != null && cur.moveToNext()) {
				ret.uri = Uri.parse("file://" + cur.getString(cur.getColumnIndex(Media.DATA)));
				String mediaStoreTitle = cur.getString(cur.getColumnIndex(Media.TITLE));
				String filePart = ret.uri != null ? ret.uri.getLastPathSegment() : null;
				ret.title = buildTitleFromParts(mediaStoreTitle, filePart);
			} else {
				ret.title = uri.toString();
				ret.uri = uri;
			}
			if (cur != null)
				cur.close();
			return true;
		}
		return false;
	}

	/**
	 * A file uri takes its last segment as title. A media store uri becomes a file uri with the
	 * store title. Anything else uses its own string as title.
	 */
	public static RingtoneDescription resolveUri(ContentResolver cr, Uri uri) {
		RingtoneDescription ret = new RingtoneDescription(null, uri);
		boolean resolved = false;
		if (isFileScheme(uri)) {
			ret.title = uri.getLastPathSegment();
			ret.uri = uri;
			resolved = true;
		}
		if (!resolved) {
			for (Uri mediaStoreUri : MEDIA_STORES) {
				resolved = compareWithMediaStore(cr, mediaStoreUri, uri, ret);
				if (resolved)
					break;
			}
		}
		if (!resolved) {
			ret.title = uri.toString();
			ret.uri = uri;
		}
		return ret;
	}

	public static final Parcelable.Creator<RingtoneDescription> CREATOR = new Parcelable.Creator<RingtoneDescription>() {
    public RingtoneDescription createFromParcel(Parcel in) {
			return new RingtoneDescription(in);
    }

    public RingtoneDescription[] newArray(int size) {
      return new RingtoneDescription[size];
    }
  };
	


}
