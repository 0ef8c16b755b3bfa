/*
 * Collects the image URLs found in a page's HTML and saves each image as a numbered file in a
 * working directory. start empties that directory and saves the WebView's current page as a web
 * archive. Once the save is reported, a background thread scans the img tags, and the Handler
 * builds a list of items with repeats removed. The Handler then walks that list one index at a
 * time: it loads each URL in the WebView and fetches the image through ImageResource.download,
 * through a per-item archive, or through DownloadManager when the WebView starts a download. Most
 * steps share currentIndex, itemCount and fileCount, and the caller must forward the WebView's
 * page-finished events to onPageFinished. At the end, images extracted from the first archive are
 * appended if they are new, and the listener receives onFinished.
 */
package com.welderio.webdownload.archive;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.welderio.webdownload.parser.ImageResource;
import com.welderio.webdownload.listener.DownloadCallback;
import com.welderio.webdownload.listener.StatusListener;
import com.welderio.webdownload.util.DebugLog;

import java.io.File;
import java.util.Vector;

public class PageArchiver {
	/**
	 * Message codes that drive the steps in handleMessage; each value only has to differ from the
	 * others.
	 */
	private static final int MSG_PARSE_HTML = 1000;
	private static final int MSG_FIND_TAG_FINISHED = 2000;
	private static final int MSG_LOAD_URL = 2010;
	private static final int MSG_DOWNLOAD_ITEM = 2020;
	private static final int MSG_SAVE_ARCHIVE = 2025;
	private static final int MSG_DOWNLOAD_FINISHED = 2030;
	private static final int MSG_PARSE_FINISHED = 2040;

	/**
	 * Working directory used when start gets a null path; start deletes its contents at every run.
	 */
	private final String defaultDir = Environment.getExternalStorageDirectory() 
			+ File.separator + "WebDownload" + File.separator + "cache_t34yuh44twtg";
	private String html = null;
	private String baseUrl = null;
	private WebView webView = null;	
	
	private StatusListener listener = null;
	private String workDir = null;
	/**
	 * Name of the next image file in workDir; it rises only when a new file is kept, so the next
	 * download writes to workDir/<fileCount>.
	 */
	private int fileCount = 0;
	/**
	 * One TagParser per img tag, filled by the parse thread before it sends MSG_FIND_TAG_FINISHED.
	 */
	private Vector<TagParser> tags = new Vector<TagParser>();
	/**
	 * Images in tag order with repeated URLs removed; once collectItems has run, itemCount is kept
	 * equal to its size.
	 */
	private Vector<ImageResource> items = new Vector<ImageResource>();
	private boolean cancelled = false;

    private ArchiveParser archiveParser;
    private int currentIndex = 0;
	private int itemCount = 0;
    /**
     * When true, downloads use each item's own URL instead of the URL passed by onPageFinished,
     * and a failed download skips the item instead of saving an archive.
     */
    private boolean useItemUrls = false;
    private Vector<String> excludedUrls;

    /**
     * A Handler built without a Looper uses the creating thread's looper, so every step below runs
     * there, while the parse thread and async callbacks mostly post messages to it.
     */
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// After cancel or release, every queued or late message is dropped, so no further step
    		// runs.
    		if (cancelled) {
    			return;
    		}
    		if (webView == null) {
    			return;
    		}
    		
    		DebugLog.log("PARSER", "handleMessage(" + msg.what + ")");
    		
    		switch(msg.what) {
    		case MSG_PARSE_HTML:
    			parseImages();
    			break;
    		case MSG_FIND_TAG_FINISHED:
                // With no img tags, completion is reported directly; the receiver was never
                // registered, so finish is not needed here.
                if (tags.size() <= 0) {
                    if (listener != null) {
                        listener.onStep(0);
                        listener.onFinished(cancelled);
                    }
                    return;
                }

                // The download listener and receiver must be in place before collectItems starts
                // loading URLs, because loading an item can trigger a WebView download.
                registerDownloads();
                collectItems();
    			break;
    		case MSG_SAVE_ARCHIVE:
    			// The archive is named by index, e.g. archive2.txt for item 2; archiveParser is
    			// replaced on every save because archiveCallback extracts from whatever parser the
    			// field holds.
    			pendingArchives++;
                webView.saveWebArchive(workDir + File.separator + "archive" + currentIndex + ".txt", false, archiveCallback);
                archiveParser = new ArchiveParser(new File(workDir + File.separator + "archive" + currentIndex + ".txt"), true);
				break;
    		case MSG_DOWNLOAD_ITEM:
                // wait while a DownloadManager download is still pending
                if (downloadId >= 0) {
                    break;
                }
                // Nothing is left for this index; MSG_LOAD_URL then finds currentIndex >=
                // itemCount and calls finish.
                if (currentIndex >= items.size() || items.size() <= 0) {
                    handler.sendEmptyMessage(MSG_LOAD_URL);
                    break;
                }
                // The first message from collectItems carries no URL, which is why that path only
                // works with useItemUrls; otherwise the URL comes from onPageFinished.
                String url = useItemUrls ? items.get(currentIndex).getUrl() : msg.getData().getString("URL");

                // The callback may run after currentIndex has moved, so it works on the captured
                // index; with three files kept, the target is workDir/3.
                final int index = currentIndex;
                items.get(currentIndex).download(url, workDir + File.separator + fileCount, new DownloadCallback() {
                    @Override
                    public void onResult(boolean result, Object item) {
                        // Without item URLs, a failed download falls back to saving the loaded
                        // page as an archive, and archiveCallback then advances the index; with
                        // item URLs the item is just skipped.
                        if (!result) {
                            items.get(index).setDownloading(false);
                            if (!useItemUrls) {
                                handler.sendEmptyMessage(MSG_SAVE_ARCHIVE);
                                return;
                            }
                        } else {
                            // The item is compared only with items 0..index-1; a match is cleared
                            // and fileCount stays unchanged.
                            if (isDuplicate(items.get(index), index-1)) {
                                items.get(index).clear();
                            }
                            else {
                                fileCount++;
                            }
                        }

                        // After the last item, the first archive is extracted. Otherwise the walk
                        // advances through MSG_LOAD_URL even with item URLs, so later items are
                        // loaded in the WebView and downloaded when onPageFinished reports them.
                        if (index+1 >= itemCount) {
                            handler.sendEmptyMessage(MSG_PARSE_FINISHED);
                            return;
                        }
                        currentIndex = index + 1;
                        handler.sendEmptyMessage(MSG_LOAD_URL);
                    }
                }, true);
				break;
    		case MSG_LOAD_URL:
    			// Progress is reported as (index, total), e.g. (0, 5) for the first of five items;
    			// the page load's onPageFinished or a WebView download then moves the walk on.
    			if (currentIndex < itemCount && itemCount > 0 && items.size() > 0) {
    				if (listener != null) {
    					listener.onMessage(currentIndex, itemCount, null, null);
    				}
    				DebugLog.log("PARSER", "LOAD URL : " + items.get(currentIndex).getUrl());
    				
    				webView.loadUrl(items.get(currentIndex).getUrl());
    			}
    			else {
    				finish();
    			}
    			break;
    		case MSG_PARSE_FINISHED:
                // archiveCallback deletes each per-item archive once its extraction ends; this
                // sweep removes any that are still left.
                for (int j = 0; j < itemCount; j++) {
                    File f = new File(workDir + File.separator + "archive" + j + ".txt");
                    if (f.exists()) {
                        f.delete();
                    }
                }

                // The page saved by start is extracted last. Its images are numbered from
                // fileCount on and appended only when not already present.
                archiveParser = new ArchiveParser(new File(workDir + File.separator + "archive.txt"), false);
                archiveParser.extract(workDir, fileCount, new StatusListener() {
                    @Override
                    public void onMessage(int progress, int max, String path, String url) {
                        // A file is kept only if no item already matches it; itemCount and
                        // currentIndex rise together, so progress still reads as index over total.
                        File file = new File(path);
                        if (file.exists()) {
                            ImageResource item = new ImageResource(url);
                            item.setDownloading(true);
                            item.setFile(file);
                            // An endIndex of items.size()-1 compares against the whole list,
                            // including items appended earlier in this extraction.
                            if(isDuplicate(item, items.size()-1)) {
                                file.delete();
                            }
                            else {
                                items.add(item);
                                itemCount++;
                                currentIndex++;
                                if (listener != null) {
                                    listener.onMessage(currentIndex, itemCount, null, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStep(int step) {
                    }

                    @Override
                    public void onFinished(boolean success) {
                        // Once the page archive is extracted and deleted, finish reports
                        // completion to the listener.
                        File f = new File(workDir + File.separator + "archive.txt");
                        if (f.exists()) {
                            f.delete();
                        }
                        finish();
                        DebugLog.log("PARSER", "END ##############################################");
                    }
                });

                break;
    		case MSG_DOWNLOAD_FINISHED:
                // The path was chosen when the request was queued; the file is set on the current
                // item without a duplicate check, and fileCount advances only if the file exists.
                String path = msg.getData().getString("PATH");
                File f = new File(path);
                if (f.exists()) {
                    items.get(currentIndex).setFile(f);
                    fileCount++;
                }

                if (currentIndex + 1 >= itemCount) {
                    handler.sendEmptyMessage(MSG_PARSE_FINISHED);
                    return;
                }
                currentIndex = currentIndex + 1;
                handler.sendEmptyMessage(MSG_LOAD_URL);
            break;
    		}    		
    	}
    };
    
    /**
     * baseUrl is used to resolve relative image paths, and html is scanned for img tags; start
     * refuses to run if either is null.
     */
    public PageArchiver(Context context, String baseUrl, String html, WebView webView) {
    	this.baseUrl = baseUrl;
    	this.html = html;
    	this.webView = webView;
    	this.context = context;
    }
    
    private Context context = null;
    
    /**
     * Number of per-item archive saves whose result has not been handled yet.
     */
    int pendingArchives = 0;
    ValueCallback<String> archiveCallback = new ValueCallback<String>() {
		@Override
		public void onReceiveValue(String result) {
            // A result with nothing pending is ignored, so a stray callback cannot extract or
            // advance a second time.
            if (pendingArchives <= 0) {
                return;
            }
            pendingArchives--;
            // New files are numbered from fileCount, and setFile is called on the current item for
            // each extracted file in turn; fileCount counts each file that is not a duplicate.
            archiveParser.extract(workDir, fileCount, new StatusListener() {
                @Override
                public void onMessage(int progress, int max, String path, String url) {
                    File file = new File(path);
                    if (file.exists()) {
                        items.get(currentIndex).setFile(file);
                        if (isDuplicate(items.get(currentIndex), currentIndex-1)) {
                            items.get(currentIndex).clear();
                        }
                        else {
                            fileCount++;
                        }
                    }
                }

                @Override
                public void onStep(int step) {
                }

                @Override
                public void onFinished(boolean success) {
                    // The name depends on currentIndex, which must not have moved since
                    // MSG_SAVE_ARCHIVE created this archive.
                    File f = new File(workDir + File.separator + "archive" + currentIndex + ".txt");
                    if (f.exists()) {
                        f.delete();
                    }
                    if (currentIndex + 1 >= itemCount) {
                        handler.sendEmptyMessage(MSG_PARSE_FINISHED);
                        return;
                    }
                    currentIndex = currentIndex + 1;
                    handler.sendEmptyMessage(MSG_LOAD_URL);
                }
            });
		}
    };

    /**
     * Checks items 0 through endIndex inclusive with isSameAs and stops at the first match; an
     * endIndex of -1, as for the first item, never matches.
     */
    private boolean isDuplicate(ImageResource item, int endIndex) {
        boolean res = false;
        for (int j = 0; j <= endIndex; j++) {
            if (items.get(j).isSameAs(item)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Receives every DownloadManager completion but acts only on the id stored by onDownloadStart;
     * resetting downloadId lets MSG_DOWNLOAD_ITEM run again.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	    	DebugLog.log("PARSER", "ACTION_DOWNLOAD_COMPLETE ###################################");
        	long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        	if (id == downloadId) {
        		downloadId = -1;
        		Message msg = new Message();
        		msg.what = MSG_DOWNLOAD_FINISHED;
        		msg.getData().putString("PATH", downloadPath);
        		handler.sendMessage(msg);
        	}
		}
    };
    
    /**
     * -1 means no DownloadManager download is outstanding; while it holds an id, MSG_DOWNLOAD_ITEM
     * messages are dropped.
     */
    long downloadId = -1;
    /**
     * Expected file of the outstanding download, passed on to MSG_DOWNLOAD_FINISHED.
     */
    String downloadPath = "";
    /**
     * Gate for WebView download events; finish clears it, so downloads that start after completion
     * are ignored.
     */
    boolean downloadListening = false;
    
    /**
     * The exception is swallowed because unregistering a receiver that is not registered throws,
     * e.g. when cancel runs before any tags were found or when finish runs twice.
     */
    private void finish() {
    	downloadListening = false;
        if (listener != null) {
            listener.onFinished(cancelled);
        }
        try {
            context.unregisterReceiver(downloadReceiver);
        }
        catch (Exception e) {
        }
    }
    
    private void registerDownloads() {
        downloadListening = true;
        // Fires when a loaded item URL is served as a file rather than shown as a page; the file
        // goes through DownloadManager, and its completion comes back through downloadReceiver.
        webView.setDownloadListener(new DownloadListener() {
        	@Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            	if (!downloadListening) {
            		return;
            	}
            	DebugLog.log("PARSER", "onDownloadStart()");
                DebugLog.log("PARSER", "     " + url);
                DebugLog.log("PARSER", "     " + userAgent);
                DebugLog.log("PARSER", "     " + contentDisposition);
                DebugLog.log("PARSER", "     " + mimeType);
                DebugLog.log("PARSER", "      length " + contentLength);
                try {
	                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	                request.setMimeType(mimeType);
	                request.addRequestHeader("User-Agent", userAgent);
	                request.setDescription("Downloading file");
	                // Takes the text after "filename=", whose length is 9, strips quotes and any
	                // directory part. For a value of attachment; filename="a/b.jpg" the title is
	                // b.jpg. A header without a file name leaves the name to the URL and type.
	                int namePos = contentDisposition == null ? -1 : contentDisposition.indexOf("filename=");
	                String title = namePos < 0 ? URLUtil.guessFileName(url, contentDisposition, mimeType) : contentDisposition.substring(namePos + 9);
	                title = title.replaceAll("\"", "");
	                title = new File(title).getName();
	                String ext = "";
	                // extPos > 0 means a name like ".jpg" gets no extension, while "b.jpg" gives
	                // ".jpg".
	                int extPos = title.lastIndexOf(".");
	                if (extPos > 0) {
	                	ext = title.substring(extPos);
	                }
	                request.setTitle(title);
	                request.setVisibleInDownloadsUi(false);
	                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
	                
	                // The destination directory must be relative to external storage, so the root
	                // prefix is stripped, e.g. root + "/WebDownload/x" becomes "WebDownload/x"; a
	                // workDir outside external storage is used unchanged.
	                String downloadLocation = workDir;
	                String rootPathPrefix = Environment.getExternalStorageDirectory() + File.separator;
	                if (downloadLocation.startsWith(rootPathPrefix)) {
	                	downloadLocation = downloadLocation.substring(rootPathPrefix.length());
	                }
	                // The file is named like the other images, e.g. "3.jpg" when fileCount is 3.
	                request.setDestinationInExternalPublicDir(downloadLocation, fileCount + ext);
	                
	                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	                // Storing the id blocks MSG_DOWNLOAD_ITEM until downloadReceiver sees this id
	                // complete.
	                downloadId = dm.enqueue(request);
	                downloadPath = workDir + File.separator + fileCount + ext;
                }
                catch (Exception e) {
                	DebugLog.log("PARSER", "ERROR : " + e.getMessage());
                	// Nothing was queued, so the item is skipped and processing moves on.
                	onPageFinished(null, null);
                }
            }
        });   

		// Registered here once per run; finish unregisters it.
		context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    /**
     * Reads the attributes of one img tag and keeps up to 10 distinct URL values, resolving
     * root-relative and protocol-relative paths against the host of the page URL.
     */
    public class TagParser {
    	private String host = null;
    	private int count = 0;
    	/**
    	 * Fixed capacity of 10, and parseTag stops once it is full; attributes records the
    	 * attribute name each URL came from.
    	 */
    	private String[] urls = new String[10];
    	private String[] attributes = new String[10];
    	
    	public TagParser(String url) {
    		if (url != null) {
    			int schemePos = url.indexOf("://");
    			if (schemePos > 0) {
    				int startPos = schemePos + 3;
    				int endPos = url.indexOf("/", startPos);
    				if (endPos > 0) {
    					host = url.substring(0, endPos);
    				}
    				else {
    					host = url;
    				}
    			}
    		}
    	}
    	
    	public int getCount() {
    		return count;
    	}
    	
    	/**
    	 * Returns null for any index at or past count.
    	 */
    	public String getUrl(int index) {
    		if (index >= count) {
    			return null;
    		}
    		return urls[index];
    	}
    	
		public void parseTag(String html) {
			try {
	    		// skip "<img "
	    		String t = html.substring(5);
	    		while(true) {
	    			int eqPos = t.indexOf("=");
	    			if (eqPos <= 0) {
	    				break;
	    			}
	    			
	    			String name = t.substring(0, eqPos).trim();
	    			t = t.substring(eqPos+1).trim();
	    			// An unquoted value has its first character taken as the delimiter.
	    			char quote = t.charAt(0);
	    			t = t.substring(1);
	    			int endQuotePos = t.indexOf(quote);
	    			String url = t.substring(0, endQuotePos);
	    			t = t.substring(endQuotePos + 1).trim();
	    			
	    			// Only root-relative paths are resolved against host, and protocol-relative
	    			// ones ("//") against its scheme. Other relative values are rejected because
	    			// they neither start with "http" nor "/".
	    			boolean relative = url.startsWith("/");
	    			boolean ok;
	    			// Event handlers and style, id and class values are skipped even if they start
	    			// with "http" or "/"; any other attribute, such as alt, is kept when its value
	    			// does.
	    			if (name.equals("onerror")
	    				|| name.equals("onclick") 
	    				|| name.equals("onmouseover") 
	    				|| name.equals("style") 
	    				|| name.equals("id") 
	    				|| name.equals("class")) {
	    				ok = false;
	    			}
	    			else {
	    				ok = url.startsWith("http") || relative;
	    			}
	    			
	    			if (ok) {
	    				url = url.replace("&amp;", "&");
	    				// if url starts with "/", concatenate with host url 
	    				if (host != null && relative) {
	    					url = url.startsWith("//") ? host.substring(0, host.indexOf(':') + 1) + url : host + url;
	    				}
	    				
	    				boolean added = false;
	    				// A repeat within one tag is kept once; repeats across tags are removed
	    				// later in collectItems.
	    				for (int i = 0; i < count; i++) {
	    					if (urls[i].equals(url)) {
	    						added = true;
	    						break;
	    					}
	    				}
	    				if (!added) {
	    					attributes[count] = name;
	    					urls[count] = url;
	    					count++;
	    					if (count >= 10) {
	    						break;
	    					}
	    				}
	    			}
	    		}
			}
			catch (Exception e) {			
			}
		}
    }
    
    /**
     * The scan runs on its own thread and hands results back only through tags and
     * MSG_FIND_TAG_FINISHED; matching is case-sensitive, so "<IMG " is not found.
     */
    private void parseImages() {
    	Thread thread = new Thread(new Runnable() {
			public void run() {
				String t = html;
				// if there is space between '<' and 'img', remove it
				// '< img' --> '<img'
				while(true) {
					// Repeats until the length stops changing, since each pass shortens every run
					// of spaces by one: "<  img" becomes "< img", then "<img".
					int len = t.length();
					t = t.replace("< ", "<");
					if (len == t.length()) {
						break;
					}					
				}
				
				// Cancelling stops the scan without sending MSG_FIND_TAG_FINISHED.
				while(!cancelled) {
					int imgTagStartPos = t.indexOf("<img ");
					if (imgTagStartPos >= 0) {
						String tag = t.substring(imgTagStartPos);
						int imgTagEndPos = tag.indexOf(">");
						if (imgTagEndPos >= 0) {
							tag = tag.substring(0, imgTagEndPos + 1);
							DebugLog.log("PARSER", tag);
							
							TagParser parser = new TagParser(baseUrl);
							parser.parseTag(tag);
							tags.add(parser);
							// Resumes at the tag's closing ">", which cannot start "<img ", so
							// every pass advances; a tag without a ">" ends the scan.
							t = t.substring(imgTagStartPos + imgTagEndPos);
							continue;
						}
					}

					handler.sendEmptyMessage(MSG_FIND_TAG_FINISHED);
					return;
				}
			}
		});
    	thread.start();
    }
    

    /**
     * Takes every tag URL not equal to an entry of excludedUrls, then drops later repeats and
     * keeps the first: A, B, A, C becomes A, B, C with itemCount 3.
     */
    private void collectItems() {
    	itemCount = 0;
    	currentIndex = 0;
    	boolean added;
    	
    	for(int i = 0; i < tags.size(); i++) {
    		for (int j = 0; j < tags.get(i).getCount(); j++) {
    			String url = tags.get(i).getUrl(j);
    			added = true;
    			if(excludedUrls != null) {
                    for (int k = 0; k < excludedUrls.size(); k++) {
                        if (url.equals(excludedUrls.get(k))) {
                            added = false;
                            break;
                        }
                    }
                }

                if(added) {
                    items.add(new ImageResource(url));
                }

    		}
    	}
    	
    	for (int i = 0; i < items.size(); i++) {
    		DebugLog.log("PARSER", i  + " : " + items.get(i).getUrl());
    		for (int j = i+1; j < items.size(); j++) {
    			if (items.get(i).getUrl().equals(items.get(j).getUrl())) {
    				items.remove(j);
    				// j steps back because remove shifts the next element into slot j.
    				j--;
    			}
    		}
    	}
    	itemCount = items.size();
        if (itemCount > 0) {
    		if (listener != null) {
    			// onStep receives the total item count before the walk starts.
    			listener.onStep(itemCount);
    		}

            // With item URLs each image is fetched directly. Otherwise each URL is loaded in the
            // WebView, and onPageFinished supplies the URL that finished loading.
            if(useItemUrls) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_ITEM);
            }
            else {
                handler.sendEmptyMessage(MSG_LOAD_URL);
            }
    	}
    	else {
    		if (listener != null) {
    			listener.onStep(0);
    			listener.onFinished(cancelled);
    		}
    	}
    }

    
    /**
     * Clearing webView makes the handler drop every later message, and clearing listener stops all
     * callbacks; the download receiver is not unregistered here.
     */
    public void release() {
    	listener = null;
    	webView = null;
    }
    
    /**
     * Returns the same vector the run keeps filling, not a copy.
     */
    public Vector<ImageResource> getItems() {
    	return items;
    }
    
    /**
     * A real URL starts the download step for the current item, while null or about:blank skips
     * the current index; onDownloadStart also calls this with nulls when queuing fails.
     */
    public void onPageFinished(WebView view, String url) {
    	DebugLog.log("PARSER", "onPageFinished( " + url + " )");
        if (url != null && !url.equals("about:blank")) {
            Message msg = new Message();
            msg.what = MSG_DOWNLOAD_ITEM;
            msg.getData().putString("URL", url);
            handler.sendMessage(msg);
        }
        else {
            DebugLog.log("PARSER", "JUMP THIS INDEX");
            if (currentIndex + 1 >= itemCount) {
                handler.sendEmptyMessage(MSG_PARSE_FINISHED);
                return;
            }
            currentIndex = currentIndex + 1;
            handler.sendEmptyMessage(MSG_LOAD_URL);
        }
    }
    
    /**
     * cancelled is set before finish, so onFinished receives true, and both the handler and the
     * parse thread stop.
     */
    public void cancel() {
    	cancelled = true;
    	finish();
    }
    
    /**
     * Deletes everything inside a directory but not the directory itself, so start can empty
     * workDir and keep it; a null listing leaves the directory's contents untouched.
     */
    private void deleteRecursively(File f) {
    	if (f.isDirectory()) {
    		File[] list = f.listFiles();
    		if (list != null) {
    			for (int i = 0; i < list.length; i++) {
    				if (list[i].isDirectory()) {
    					deleteRecursively(list[i]);
    				}
    				list[i].delete();
    			}
    		}
    	}
    	else {
    		f.delete();
    	}
    }

    /**
     * Returns false without starting when baseUrl or html is null, or when workDir cannot be
     * created (after reporting onStep(0) and onFinished). Otherwise it returns true right after
     * requesting the page archive, and results arrive through listener.
     */
    public boolean start(String path, boolean useItemUrls, Vector<String> excludedUrls, StatusListener listener) {
        if (baseUrl == null || html == null) {
            return false;
        }
        this.listener = listener;
        this.useItemUrls = useItemUrls;
        this.excludedUrls = excludedUrls;

        if(path == null) {
            workDir = defaultDir;
        }
        else {
            workDir = path;
        }
        fileCount = 0;
        File f = new File(workDir);
        // An existing directory is emptied rather than recreated, so files from an earlier run do
        // not mix with this run's numbered files.
        if (f.exists()) {
            deleteRecursively(f);
        }
        else {
            boolean created = f.mkdirs();
            if (!created) {
                if (listener != null) {
                    listener.onStep(0);
                    listener.onFinished(cancelled);
                }
                return false;
            }
        }

        ValueCallback callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                // pageSaved is set once and never cleared, so MSG_PARSE_HTML is sent on the first
                // archive result only.
                if (!pageSaved) {
                    pageSaved = true;
                    handler.sendEmptyMessage(MSG_PARSE_HTML);
                }
            }
        };

        webView.saveWebArchive(workDir + File.separator + "archive.txt", false, callback);
        return true;
    }

    boolean pageSaved = false;

}
