package app.media;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import fi.iki.elonen.NanoHTTPD;

import archivemodel.BookEntry;
import app.book.reader.AppUtils;
import app.book.reader.EncryptedBookLoader;
import app.reader.ReaderViewMediator;
import app.storage.Settings2;
import app.util2.AppConstants;
import app.util2.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

import org.cambridge.he.spiral.R;

/**
 * Local HTTP proxy that serves book media (plain files, zip archives, encrypted book stores
 * and online resources) to the reader.
 */
@Instrumented
public class MediaProxy  {
	
	  /**
	   * The single shared proxy; init sets it, release clears it, and getInstance returns null
	   * outside that span.
	   */
	  private static MediaProxy instance;
	  private EncryptedBookLoader assetStore;
     private ReaderViewMediator archive;
     /**
      * The ETag and length of the latest remote resource, written by readHeaders and read by
      * serveOnline while routeRequest holds the MediaProxy lock across both calls.
      */
     String etag="";
     long contentLength=0;
     /**
      * When fileStore is non-null, requests that are neither under basePath nor "/storage" go to
      * serveStoredFile; when zipStore is non-null, "/storage" requests reopen an archive through
      * extractZip.
      */
     private EncryptedBookLoader fileStore , zipStore;

     private ProxyServer server;
	
	private static Context appContext;
	/**
	 * If the server fails to start, for example because the port is already bound, the exception
	 * is only printed and the instance is kept without a running server.
	 */
	public MediaProxy(Context appContext) {
        server = new ProxyServer();
		try {
			server.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first call creates the proxy and records the Context; later calls are ignored until
	 * release sets instance back to null.
	 */
	public static void init(Context appContext) {
		if (instance == null) {
			MediaProxy.appContext = appContext;
			instance = new MediaProxy(appContext);
		}
	}

	public static MediaProxy getInstance() {
        return instance;
    }

	/** The value of the reader's authToken cookie, made afresh at each start of the app. */
	public static final String authToken = UUID.randomUUID().toString();
       /**
        * basePath is matched with contains() in routeRequest, mediaRoot prefixes remote paths,
        * zipName names the entry read from zipStore or fileStore, and extractDir holds the encoded
        * archive password.
        */
       private String mediaRoot = "", cachedPath = "", extractDir ="", basePath = "", zipName = "";

	private class ProxyServer extends NanoHTTPD {

		/**
		 * A shared slot that loadStream fills instead of returning a value, so callers read it
		 * inside synchronized(this) right after the call.
		 */
		private InputStream currentStream;
		private String  logTag = "JSLogs";

		public ProxyServer() {
			// Binding to the loopback address keeps the server reachable from this device only,
			// matching the host check in serve.
			super("127.0.0.1", 9543);
		}

		/**
		 * Paths with "storage/" open either the current zipName entry of zipStore (when the path
		 * mentions ".zip") or the file itself, with a missing file leaving null; all other paths
		 * are read from fileStore if set, else from assetStore.
		 */
		private void loadStream(String filePath) {
            if (filePath.contains("storage/")) {
                try {
                    if (filePath.toLowerCase().contains(".zip")) {
                        currentStream = zipStore.openStream(zipName);
                    } else {
                        currentStream = new FileInputStream(new File(filePath));
                    }
                } catch (FileNotFoundException e) {
                    currentStream = null;
                    e.printStackTrace();
                }
            } else {
                if (fileStore != null) {
                    currentStream = fileStore.openStream(filePath);
                } else {
                    currentStream = assetStore.openStream(filePath);
                }
            }
		}


		/**
		 * Splits on both slash and backslash and matches ".." only as a whole segment, so
		 * "/x/../y" gives segments "", "x", "..", "y" and returns true, while "/a..b/c" returns
		 * false.
		 */
		private boolean hasParentSegment(String path) {
			for (String segment : path.split("[/\\\\]")) {
				if (segment.equals("..")) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Chunked responses need no length up front, which suits remote streams whose size is only
		 * known from the upstream header.
		 */
		private NanoHTTPD.Response newResponse(NanoHTTPD.Response.Status status, String mimeType, InputStream data) {
			return NanoHTTPD.newChunkedResponse(status, mimeType, data);
		}

        /**
         * Uses the stream's available() as the fixed body length, so NanoHTTPD sends that many
         * bytes; a null stream gives length 0, and if available() throws the response falls back
         * to chunked.
         */
        private NanoHTTPD.Response newStreamResponse(NanoHTTPD.Response.Status status, String mimeType, InputStream data) {
            try {
                int available = data != null ? data.available() : 0;
                Log.d("reader", "available:" + available);
                return NanoHTTPD.newFixedLengthResponse(status, mimeType, data, available);
            } catch (IOException e) {
                e.printStackTrace();
                return NanoHTTPD.newChunkedResponse(status, mimeType, data);
            }
        }

        /**
         * Must run under the server lock, since it closes the archive currently open in zipStore
         * and rewrites the shared zipName before reopening. The normalized url becomes the entry
         * name, and the archive is opened at the url with its extension renamed to zip, using the
         * password decoded from extractDir; routeRequest then serves the returned path.
         */
        private String extractZip(String url) {
            String fileName;
            zipStore.close();
            fileName = FileUtils.normalizeFileName(url);
            zipName = fileName;
            fileName = FileUtils.renameExtension(url, "zip");
            String encPwd = AppUtils.decodeBase64Xor(extractDir, AppConstants.rawKeyBytes);
            zipStore.open(fileName, encPwd);
            return fileName;
        }

		private NanoHTTPD.Response serveFile(String filePath, Map<String, String> headers, String mime) {
            Log.d("JSLog", "filePath2 ----  "+filePath);

			NanoHTTPD.Response res;
			try {
                File file = null;
                String etag = "";
                // ETag is derived from the path, modification time and size
                if (filePath.contains("storage/")) {
                    if (!filePath.toLowerCase().contains(".zip")) {
                        file = new File(filePath);
                        long lm = file.lastModified();
                        long len = file.length();
                        String id = file.getAbsolutePath() + lm + len;
                        // Hashing absolute path, modification time and size gives an ETag that
                        // changes when the file is touched or resized; zip entries use entry time
                        // and size instead, and stay with an empty ETag when the archive is not
                        // open.
                        etag = Integer.toHexString(id.hashCode());

                    } else {
                        if (zipStore.isOpen()) {
                            BookEntry entry = zipStore.findEntry(zipName);
                            String id = filePath + entry.getModifiedTime() + entry.getSize();
                            etag = Integer.toHexString(id.hashCode());
                        }
                    }
                }
				// NanoHTTPD stores header names in lower case, which is why "range" is looked up.
				String rangeHeader = headers.get("range");
				Log.d("reader", "range:" + rangeHeader);
				long offset = 0;
				long end = -1;
				long suffix = -1;
				boolean ranged = false;
				// Traces: "bytes=100-199" gives offset 100 and end 199; "bytes=100-" gives end -1;
				// "bytes=-500" gives suffix 500. A non-numeric start such as "bytes=a-5" leaves
				// ranged false, so the whole file is sent, and "bytes=0-1,5-6" fails on the end
				// part and is served from 0 to the end.
				if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
					String range = rangeHeader.substring(6);
					int idx = range.indexOf('-');
					// something must stand between "bytes=" and the "-"
					if (idx > 0) {
						try {
							offset = Long.parseLong(range.substring(0, idx));
							ranged = true;
							try {
								end = Long.parseLong(range.substring(idx + 1));
							} catch (NumberFormatException e) {
								// no end given: serve up to the end of the file
								end = -1;
							}
						} catch (NumberFormatException e) {
							offset = 0;
						}
					} else if (idx == 0) {
						try {
							suffix = Long.parseLong(range.substring(1));
							ranged = true;
						} catch (NumberFormatException e) {
							suffix = -1;
						}
					}
				}

                // The total length comes from the same kind of source the data will be read from,
                // so Content-Range and Content-Length agree with the stream.
                long length = 0;
                if (filePath.contains("storage/")) {
                    if (!filePath.toLowerCase().contains(".zip")) {

                        length = file.length();
                    } else {
                        length = zipStore.getSize(zipName);
                    }
                } else {
                    length = assetStore.getSize(filePath);
                }
				// A suffix range counts back from the end: with length 1000 and "bytes=-300",
				// offset becomes 700 and end 999; a suffix larger than the file clamps offset to
				// 0.
				if (suffix >= 0) {
					offset = Math.max(0, length - suffix);
					end = length - 1;
				}

				if (ranged && offset >= 0) {
					// A start at or past the end, such as offset 1000 for a 1000-byte file, gets
					// 416 with an empty body and the total length in Content-Range.
					if (offset >= length) {
						res = newStreamResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", null);
						res.addHeader("Content-Range", "bytes 0-0/" + length);
						res.addHeader("ETag", etag);
					} else {
						long start = offset;
                        if (end < 0) {
                            end = length - 1;
                        }
                        // Inclusive bounds: start 100 and end 199 give 100 bytes; an end before
                        // the start clamps the count to 0 rather than going negative.
                        long contentLength = end - start + 1;
                        if (contentLength < 0) {
                            contentLength = 0;
                        }

                        InputStream stream;
                        if (filePath.contains("storage/")) {
                            if (filePath.toLowerCase().contains(".zip")) {
                                stream = zipStore.openStream(zipName);

                            } else {
                                // Overriding available() makes newStreamResponse use the range
                                // size, for example 100 for "bytes=100-199", as the fixed length
                                // instead of the whole file size.
                                final long remaining = contentLength;
                                stream = new FileInputStream(file) {
                                    @Override
                                    public int available() {
                                        return (int) remaining;
                                    }
                                };
                            }
                        } else {
                            stream = assetStore.openStream(filePath);
                        }

                        // Skipping to the start places the stream at the first requested byte, and
                        // the fixed length stops the send at the range end.
                        stream.skip(start);
                        res = newStreamResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mime, stream);
                        res.addHeader("Content-Length", contentLength+"");
                        res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
                        res.addHeader("ETag", etag);

					}
				} else {
                    InputStream stream;
                    // The full body is opened through loadStream under the server lock because
                    // currentStream is shared between requests.
                    synchronized (this) {
                        loadStream(filePath);
                        stream = currentStream;
                    }
                    res = newStreamResponse(NanoHTTPD.Response.Status.OK, mime, stream);
					res.addHeader("Content-Length", ""+length);
					res.addHeader("ETag", etag);
				}
			} catch (IOException ioe) {
				// Any IOException while sizing, opening or skipping turns into an empty 403
				// response.
				res = newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
			}
			return res;
		}
        /**
         * Length, ETag and data all come from the fileStore entry named by zipName, which
         * routeRequest sets under the same lock just before calling.
         */
        private NanoHTTPD.Response serveStoredFile(String filePath, Map<String, String> headers, String mime) {
            Log.d("JSLog", "filePath2 ----  "+filePath);

			NanoHTTPD.Response res;
			try {
		        String etag = "";

                // The ETag is left empty when the file store is not open.
                if (fileStore.isOpen()) {
                    BookEntry entry = fileStore.findEntry(zipName);
                    String id = filePath + entry.getModifiedTime() + entry.getSize();
                    etag = Integer.toHexString(id.hashCode());
                }

			    String rangeHeader = headers.get("range");
                Log.d("reader", "range:" + rangeHeader);

                long offset = 0;
                long end = -1;
                long suffix = -1;
                boolean ranged = false;
                if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                    String range = rangeHeader.substring(6);
                    int idx = range.indexOf('-');
                    // something must stand between "bytes=" and the "-"
                    if (idx > 0) {
                        try {
                            offset = Long.parseLong(range.substring(0, idx));
                            ranged = true;
                            try {
                                end = Long.parseLong(range.substring(idx + 1));
                            } catch (NumberFormatException e) {
                                // no end given: serve up to the end of the file
                                end = -1;
                            }
                        } catch (NumberFormatException e) {
                            offset = 0;
                        }
                    } else if (idx == 0) {
                        try {
                            suffix = Long.parseLong(range.substring(1));
                            ranged = true;
                        } catch (NumberFormatException e) {
                            suffix = -1;
                        }
                    }
                }

                // Range handling here mirrors serveFile, with the entry size as the total length.
                long length = fileStore.getSize(zipName);
                if (suffix >= 0) {
                    offset = Math.max(0, length - suffix);
                    end = length - 1;
                }

                if (ranged && offset >= 0) {
                    if (offset >= length) {
                        res = newStreamResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", null);
                        res.addHeader("Content-Range", "bytes 0-0/" + length);
                        res.addHeader("ETag", etag);
                    } else {
                        long start = offset;
                        if (end < 0) {
                            end = length - 1;
                        }
                        long contentLength = end - start + 1;
                        if (contentLength < 0) {
                            contentLength = 0;
                        }

                        // Each ranged request opens its own stream, so it does not touch the
                        // shared currentStream slot.
                        InputStream currentStream =  fileStore.openStream(zipName);
                        currentStream.skip(start);
                        res = newStreamResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mime, currentStream);
                        res.addHeader("Content-Length", contentLength+"");
                        res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
                        res.addHeader("ETag", etag);
                    }
                } else {
                    InputStream stream;
                    synchronized (this) {
                        // For names without "storage/", loadStream takes its fileStore branch,
                        // since fileStore is non-null on this route.
                        loadStream(zipName);
                        stream = currentStream;
                    }
                    res = newStreamResponse(NanoHTTPD.Response.Status.OK, mime, stream);
                    res.addHeader("Content-Length", ""+length);
                    res.addHeader("ETag", etag);
                }
			} catch (IOException ioe) {
                res = newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
			}

			return res;
		}
	/**
	 * Answers from the remote resource using the etag and contentLength that readHeaders stored
	 * just before, so it must run inside the caller's MediaProxy lock. There is no 416 case here;
	 * out-of-range requests are passed to the remote server.
	 */
	private NanoHTTPD.Response serveOnline(String url , Map<String, String> headers, String mime) {

		NanoHTTPD.Response res;
        String etag = "";

        try {

            etag = MediaProxy.this.etag;
            String rangeHeader = headers.get("range");

            Log.d("reader", "online range:" + rangeHeader);

            long offset = 0;
            long end = -1;
            long suffix = -1;
            boolean ranged = false;
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                String range = rangeHeader.substring(6);
                int idx = range.indexOf('-');
                // something must stand between "bytes=" and the "-"
                if (idx > 0) {
                    try {
                        offset = Long.parseLong(range.substring(0, idx));
                        ranged = true;
                        try {
                            end = Long.parseLong(range.substring(idx + 1));
                        } catch (NumberFormatException e) {
                            // no end given: serve up to the end of the file
                            end = -1;
                        }
                    } catch (NumberFormatException e) {
                        offset = 0;
                    }
                } else if (idx == 0) {
                    try {
                        suffix = Long.parseLong(range.substring(1));
                        ranged = true;
                    } catch (NumberFormatException e) {
                        suffix = -1;
                    }
                }
            }

            // URLConnection reports -1 when the remote server sent no Content-Length, and that
            // value flows into the range math below.
            long length = contentLength;
            if (suffix >= 0) {
                offset = Math.max(0, length - suffix);
                end = length - 1;
            }

            if (ranged && offset >= 0) {
                long start = offset;
                if (end < 0) {
                    end = length - 1;
                }
                long contentLength = end - start + 1;
                if (contentLength < 0) {
                    contentLength = 0;
                }

                // The normalized range is forwarded upstream, so "bytes=-300" on a 1000-byte
                // resource is requested as "bytes=700-999".
                InputStream currentStream = MediaProxy.this.openRangeStream("bytes=" + start + "-" + end, url);
                res = newResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mime, currentStream);
                res.addHeader("Content-Length", "" + contentLength);
                res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
                res.addHeader("ETag", etag);
            } else {
                InputStream stream = MediaProxy.this.openRangeStream(null, url);
                res = newResponse(NanoHTTPD.Response.Status.OK, mime, stream);
                res.addHeader("Content-Length",  "" + length);
                res.addHeader("ETag", etag);
            }
        } catch (IOException ioe) {
            res = newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
        }
        return res;
	}


        /**
         * Branches are tested in order, and basePath is checked with contains(), so while basePath
         * is still empty every url matches the first branch.
         */
        public NanoHTTPD.Response routeRequest(String url, Map<String, String> headers,  String mimeType) {

            Log.d("handleRequest url", url);
            String  domainURL= MediaProxy.this.getBaseUrl();
            if(url.contains(basePath)){
                if (hasParentSegment(url)) {
                    return newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
                }
                // Creates an empty loader on demand when no asset store has been set.
                if (assetStore == null) {
                    assetStore = new EncryptedBookLoader();
                }

				// Collapsing double slashes and dropping one leading slash turns "/books//a.mp3"
				// into "books/a.mp3", a path relative to the store.
				String filepathout = url.replace("//","/");
				if (filepathout.indexOf("/") == 0) {
					filepathout = filepathout.substring(1, filepathout.length());
				}
				// The probe stream is opened and closed at once; serveFile opens its own stream
				// for the response.
				InputStream probe = assetStore.openStream(filepathout);
				if (probe != null) {
					try {
						probe.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

                return serveFile(filepathout, headers, mimeType);

			}
            else if(url.contains("/storage")){
                if (hasParentSegment(url)) {
                    return newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
                }
                // Removes the server's own address prefix; when a zip store is set, the result of
                // extractZip replaces this path.
                String filePath = url.replace(domainURL + "/", "");
                // The zip store and zipName are shared: one request at a time reopens and reads them.
                synchronized (this) {
                    if (zipStore != null) {
                        filePath = extractZip(url);
                    }
                    Log.d("JSLogs", "filePath" + filePath);
                    return serveFile(filePath, headers, mimeType);
                }
            }
            else if(fileStore != null){

                Log.d("JSLogs", "filePath"+"");
                String filePath = url;
				if (filePath.indexOf("/") == 0) {
					filePath = filePath.substring(1, filePath.length());
				}
                synchronized (this) {
                    // zipName is written and read inside the same lock, so a parallel request
                    // cannot swap the entry between setting and serving.
                    zipName = filePath;
                    return serveStoredFile("", headers, mimeType);
                }

            }
            else {

                String filePath;
                // In debug mode the text-to-speech marker is replaced by the user token, and the
                // result is not prefixed by mediaRoot.
                if (Settings2.debugMode && url.contains("/TEXT_TO_SPEECH/")) {
                    filePath = url.replace("/TEXT_TO_SPEECH/", Settings2.userToken);
                } else if (mediaRoot.endsWith("/") && url.startsWith("/")) {
                    filePath = mediaRoot + url.substring(1);
                } else {
                    filePath = mediaRoot + url;
                }

                Log.d("JSLog mediaproxy url", "filePath ---- " + filePath);
                Log.d("JSLog mediaproxy url", "fileOnlineLength::" + contentLength + "::etag::" + etag);

                // etag and contentLength are shared: one online request at a time sets and reads them.
                synchronized (MediaProxy.this) {
                    try {
                        // A failed header fetch, including a non-HTTP URL, ends the request with
                        // an empty 403 response.
                        readHeaders(filePath);
                    } catch (Exception e) {
                        Log.d("mediaproxy", "Exception throws" + e.toString() );
                        e.printStackTrace();
                        return newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
                    }

                    return serveOnline(filePath, headers, mimeType);
                }
          }
        }

        @Override
        public Response serve(IHTTPSession ihttpSession) {
            String path = ihttpSession.getUri();
            Map<String, String> headers = ihttpSession.getHeaders();
            CookieHandler cookies = ihttpSession.getCookies();
            Log.d("JSLogs_url", "Mediamanger urls in EpubMediaManager" + path);
            String host = headers.get("host");
            // A Host other than the bound address gets no response; requests without any Host
            // header go on to the cookie check.
            if (host!= null && !host.equals("127.0.0.1:9543"))	{
                return null;
            }

            // only requests carrying the app's auth cookie are served
            if(cookies!= null){

                String cookieValue = cookies.read("authToken");
				if(cookieValue != null && cookieValue.equals(authToken)){

                    // The type comes from the extension first; any path containing ".mp4" is
                    // forced to video/mp4 and paths ending in "mp3" to audio/mp3.
                    String contentType = MediaProxy.this.getMimeType(path);
                    if(path.toLowerCase().contains(".mp4")){
                        contentType = "video/mp4";
                    }
                    else if(path.toLowerCase().endsWith("mp3")){
                        contentType = "audio/mp3";
                    }

                    // Replacing "///" and then "//" turns runs of slashes into one, so "////a"
                    // becomes "//a" and then "/a".
                    path = path.replace("///","/").replace("//","/");

                    Log.d("JSLog mediamanager", "filePath ---- " + path);

                    return routeRequest(path, headers, contentType);
                }

            }

            return null;

        }
    }

	/**
	 * Sends a GET and reads only the response headers, storing the ETag (null when the server
	 * sends none) and Content-Length in the shared fields; the connection is disconnected in
	 * finally whether or not this succeeds.
	 */
	private void readHeaders(String fileUrl) throws IOException {
		URLConnection connection = URLConnectionInstrumentation.openConnection(new URL(fileUrl).openConnection());
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("URL is not an Http URL");
		}
		HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
		httpURLConnection.setRequestMethod("GET");
		// A resource flag decides whether a fixed Referer header is sent with each remote request.
		if (MediaProxy.appContext.getResources().getBoolean(R.bool.addRefererHeader)) {
			httpURLConnection.setRequestProperty("Referer", "http://publisher.example");
		} else {
			Log.d(getClass().getName(),"header not added");
		};
		try {
			httpURLConnection.connect();
			int respCode= httpURLConnection.getResponseCode();
			int length= httpURLConnection.getContentLength();
			Log.d("Respose","Response Code"+respCode+"  Content Length::"+length);
			etag = connection.getHeaderField("Etag");
			contentLength = connection.getContentLength();
		} finally {
			httpURLConnection.disconnect();
		}
	}

    /**
     * A null range or the "length_tag" value sends no Range header, so the whole resource is
     * requested; the buffered body is returned to NanoHTTPD, which reads it while sending the
     * response.
     */
    public InputStream openRangeStream(String range,String filePath) throws IOException {

        URLConnection connection = URLConnectionInstrumentation.openConnection(new URL(filePath).openConnection());
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("URL is not an Http URL");
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
        httpURLConnection.setRequestMethod("GET");
        if(range!=null && !range.equalsIgnoreCase("length_tag"))
            httpURLConnection.setRequestProperty("Range",range);
        if (MediaProxy.appContext.getResources().getBoolean(R.bool.addRefererHeader)) {
            httpURLConnection.setRequestProperty("Referer", "http://publisher.example");
        } else {
            Log.d(getClass().getName(),"header not added");
        };

        httpURLConnection.connect();
        int respCode= httpURLConnection.getResponseCode();
        int length= httpURLConnection.getContentLength();
        Log.d("Respose","Response Code"+respCode+"  Content Length::"+length);
        return new BufferedInputStream(httpURLConnection.getInputStream());
    }


	/**
	 * Stops the server and clears the instance so that a later init builds a new proxy.
	 */
	public void release(){
		server.stop();
		instance = null;
		server = null;
	}
	/**
	 * Matches the address bound in ProxyServer; routeRequest strips this prefix from "/storage"
	 * urls.
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:9543";
	}

	/**
	 * Returns null when the url has no extension or the platform knows no type for it, so serve's
	 * mp4 and mp3 overrides are the only fallbacks.
	 */
	public String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);

		Log.d(""+url, "extension "+extension);

		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * The stored value is the encoded password that extractZip decodes before opening each
	 * archive.
	 */
	public void setExtractDir(String encPwd) {
		this.extractDir = encPwd;
	}

	public void setFileStore(EncryptedBookLoader fileStore) {
		this.fileStore = fileStore;
	}
    public void setMediaRoot(String mediaRoot) {
        this.mediaRoot = mediaRoot;
    }

	/**
	 * Reduces a path to its directory with a trailing slash and no leading slash:
	 * "/books/b1/content.opf" becomes "books/b1/", while "content.opf" stays as it is.
	 */
	public void setBasePath(String basePath) {
		if (basePath.indexOf("/") == 0) {
			basePath = basePath.substring(1, basePath.length());
		}

		basePath = basePath.contains("/")     ? basePath.substring(0 ,basePath.lastIndexOf('/') + 1)    : basePath;
		this.basePath = basePath;
	}
    public void setArchive(ReaderViewMediator archive) {
        this.archive = archive;
    }

	public void setAssetStore(EncryptedBookLoader store){
		this.assetStore = store;
	}

	/**
	 * A non-null zip store makes every "/storage" request go through extractZip before serveFile.
	 */
	public void setZipStore(EncryptedBookLoader loader) {
		this.zipStore = loader;
	}

}
