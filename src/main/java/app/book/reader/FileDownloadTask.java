/*
 * Downloads one URL into directory/fileName in the background, using the downloader's pending list
 * so only one task at a time fetches a given URL. A file that already exists counts as success
 * without any network call. On success the UI-thread step removes the URL from the pending list
 * and notifies the downloader's observers with the type and the local path. An empty string marks
 * a failure or a skipped duplicate.
 */
package app.book.reader;

import java.io.File;

class FileDownloadTask extends MediaDownloader.ContextAsyncTask {
    final String url, directory, fileName, type;
    final MediaDownloader downloader;
    private File file;

    FileDownloadTask(MediaDownloader downloader, String url, String type, String directory, String fileName) {
        downloader.super();
        this.downloader = downloader;
        this.url = url;
        this.type = type;
        this.directory = directory;
        this.fileName = fileName;
    }

    protected String doInBackground(Void... params) {
        File dir = new File(directory);
        dir.mkdirs();
        file = new File(dir, fileName);
        // If another task already holds this URL and the file is not there yet, this task returns
        // "" and sends nothing; the first task does the notifying.
        if (!file.exists() && !MediaDownloader.getPendingUrls(downloader).contains(url)) {
            MediaDownloader.getPendingUrls(downloader).add(url);
            if (MediaDownloader.downloadFileOf(downloader, url, file, type)) {
                return url;
            }
            return "";
        } else if (file.exists()) {
            return url;
        } else {
            return "";
        }
    }

    protected void onPostExecute(String originalUrl) {
        if (!originalUrl.equals("")) {
            MediaDownloader.getPendingUrls(downloader).remove(url);
            MediaDownloader.notifyListeners(downloader, type, file.getPath());
        }
        super.onPostExecute(originalUrl);
    }

    /**
     * The raw AsyncTask overrides forward to the typed versions above.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((String) result);
    }
}
