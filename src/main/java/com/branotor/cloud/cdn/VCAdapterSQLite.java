/*
 * Fetches the client's catalog database from a CDN and keeps it in the app's files folder for the
 * native Adapter. It does this through one of two flows that run synchronously on the caller's
 * thread: ConnectCloudFront (register, signed manifest, parse, zip download, unzip) or ConnectGCP
 * (discovery, manifest, parse, file download). Both flows share static state with getNewAdapter
 * and getCurrentFileName: databasePath, statePath, clientId, clientAppId and many AWSAssetManager
 * and GCPAssetManager fields. An adapter built before any Connect call therefore sees only what a
 * scan of the folder finds. The instance flag downloading turns away a second Connect on the same
 * instance while one is running. Each flow ends by writing a loaded or failed marker to
 * storedstate/state, which getCatalogLoadedState reads back, and reports progress, failure or
 * success through the MXTCompletionHandler.
 */
package com.branotor.cloud.cdn;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.branotor.VisualCommerceCPP.Adapter;
import com.branotor.cloud.interfaces.MXTCompletionHandler;
import com.branotor.cloud.logging.MXTLogging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import java.net.HttpURLConnection;

public class VCAdapterSQLite  {

    /**
     * Folder that holds the state marker file. getNewAdapter, ConnectCloudFront and ConnectGCP set
     * it from the Context, and setCatalogLoadedState writes into it without a Context, so one of
     * those three must run before any state is stored.
     */
    public static String statePath = "";

    /**
     * Shared Adapter handed out by getAdapter; setupAdapter works on the adapter passed to it, not
     * on this field.
     */
    public static Adapter adapter = null;

    public static Adapter getAdapter() {
        return adapter;
    }

    /**
     * Builds the catalog folder as filesDir + "/Android/data/" + package + "/files/". The trailing
     * slash matters because callers append file names directly, as in path + catalogfilename or
     * databasePath + entry name. For example, filesDir "/data/user/0/app/files" with package "app"
     * gives "/data/user/0/app/files/Android/data/app/files/".
     */
    public static String getDatabasePath (Context context) {
        return context.getFilesDir().getPath() + "/Android/data/" + context.getPackageName() + "/files/";
    }

    /**
     * Opens the adapter's connection only when a catalog name is known, either from the CloudFront
     * manifest field or from a matching file on disk; otherwise the adapter is left unopened. Each
     * call to getCurrentFileName may rescan the folder.
     */
    public static void setupAdapter(Adapter adapter)
    {

        if(getCurrentFileName() != null && getCurrentFileName().isEmpty() == false)
        {
            adapter.openConnection();
        }

    }

    /**
     * Lazily creates the shared instance on the first call, with no locking around the check.
     * Callers that go through getInstance share one downloading flag, and that flag is what the
     * Connect methods use to refuse overlapping runs.
     */
    public static VCAdapterSQLite getInstance() {
        if (ourInstance == null) {
            ourInstance = new VCAdapterSQLite();
        }

        return ourInstance;
    }

    /**
     * Sets the shared paths, picks the client identity and catalog file name, and asks the native
     * proxy for an adapter on databasePath + catalog name. When no catalog name can be found, the
     * path handed to createWithDBPath is only the folder. The client IDs are written into the
     * static fields before the adapter is created, so later scans and deletes in this class use
     * the same identity.
     */
    public static Adapter getNewAdapter(Context context, String databasename, String dbpassword, String dbAppId, MXTAPIKey key)
    {

        String path = "";
        // statePath and databasePath are set first, because getCurrentFileName below scans
        // databasePath and any later state write uses statePath.
        statePath = context.getFilesDir().toString() + "/storedstate/";
        databasePath = getDatabasePath(context);

        String catalogfilename = "";

        // An empty API key selects the key's own client IDs. Any other key takes them from
        // GCPAssetManager, whose values come from RetrieveGCPDiscoveryData during ConnectGCP.
        if(key.getAPIKey().isEmpty())
        {
            // clientId is assigned before getCurrentFileName runs. The folder scan matches files
            // on clientId + "-", so doing these in the other order would search with the previous
            // client's ID.
            clientId = key.getClientID();
            clientAppId = key.getClientAppID();

            path = getDatabasePath(context);
            catalogfilename = getCurrentFileName();
            path = path + catalogfilename;
        }
        else
        {
            clientId = GCPAssetManager.Companion.getGcp_clientId();
            clientAppId = GCPAssetManager.Companion.getGcp_appId();
            path = getDatabasePath(context);
            // The name chosen by ParseGCPManifestCatalog is preferred. When it is null or empty,
            // the method falls back to the CloudFront name or the first matching file on disk.
            if(GCPAssetManager.Companion.getGcp_catalog() != null && GCPAssetManager.Companion.getGcp_catalog().isEmpty() == false) {
                catalogfilename = GCPAssetManager.Companion.getGcp_catalog();
            } else {
                catalogfilename = getCurrentFileName();
            }
            path = path + catalogfilename;
        }



        // The native adapter receives the full file path, an empty string in the second argument,
        // and the client, app and database app IDs.
        return Adapter.CppProxy.createWithDBPath(path, "", clientId, clientAppId, dbAppId);
    }

    /**
     * The CloudFront catalog name wins when it is non-empty. Otherwise the result is the first
     * file on disk whose name contains clientId + "-" and ".db", or an empty string when there is
     * none. The GCP catalog name is not consulted here.
     */
    public static String getCurrentFileName()
    {
        if(AWSAssetManager.Companion.getCloudfront_catalog() != null && AWSAssetManager.Companion.getCloudfront_catalog().isEmpty() == false)
        {
            return AWSAssetManager.Companion.getCloudfront_catalog();
        }
        return CheckCatalogOnDevice();
    }

    /**
     * Gives the same folder that the Connect methods store in statePath, but derives it from the
     * Context, so state can be read before any Connect call has run.
     */
    public static String getStatePath(Context context)
    {
        return context.getFilesDir().toString() + "/storedstate/";
    }



    /**
     * State marker texts written to storedstate/state. CatalogDownloadSuccess writes the LOADED
     * value and CatalogDownloadFailure writes the FAILED value, so compare what
     * getCatalogLoadedState returns against these constants rather than against literal text.
     */
    public static final String CATALOG_LOADED_STATE = "CATALOG_LOADED_STATE";
    public static final String CATALOG_LOADED_STATE_LOADED = "CATALOG_LOADED_STATE_LOADED";
    public static final String CATALOG_LOADED_STATE_NOT_LOADED = "CATALOG_LOADED_STATE_NOT_LOADED";
    public static final String CATALOG_LOADED_STATE_FAILED = "CATALOG_LOADED_STATE_NOT_FAILED";
    public static final String CATALOG_SUCCESS = "CATALOG_SUCCESS";
    public static final String CATALOG_FAILURE = "CATALOG_FAILURE";

    /**
     * Boxed flags stay null until ConnectCloudFront sets both of them; ConnectGCP sets only
     * forcedownload_catalog, to false. ParseCloudFrontManifestCatalog unboxes activelatest_catalog
     * inside its try block, so a null there throws NullPointerException and is reported as a parse
     * failure.
     */
    public static Boolean forcedownload_catalog;
    public static Boolean activelatest_catalog;
    /**
     * Identity used to match catalogs. Files on disk are matched by clientId + "-" together with
     * ".db", and manifest entries are matched by clientAppId. getNewAdapter and both Connect
     * methods overwrite these values.
     */
    public static String clientId;
    public static String clientAppId;
    /**
     * Folder for downloaded archives and extracted catalog files. It is set from the Context by
     * getNewAdapter and both Connect methods, and it is read by the scan, delete, unzip and
     * download helpers.
     */
    public static String databasePath = "";

    /**
     * Per-instance re-entry guard. It is set at the start of a Connect call and cleared only
     * through CatalogDownloadSuccess or CatalogDownloadFailure, so any early exit that skips both
     * of those would leave this instance refusing further Connect calls.
     */
    public boolean downloading  = false;




    /**
     * Reads the first line of storedstate/state and creates the folder first if it is missing. A
     * missing or unreadable file raises an IOException and gives the FAILED constant. An empty
     * file makes readLine return null, so the method returns null rather than a state string.
     */
    public  static String getCatalogLoadedState(Context context)
    {
        String state = "";
        try {
            File folder = new File(getStatePath(context));
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(folder, "state");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            reader.close();
            state = line;

        } catch (IOException e) {
            state = CATALOG_LOADED_STATE_FAILED;
        }


        return state;
    }

    /**
     * Overwrites the marker file; append is false, so the file holds only the most recent state.
     * No newline is written, which suits the single readLine in getCatalogLoadedState. Write
     * errors are only printed, and the caller is not told the state failed to persist.
     */
    public static void setCatalogLoadedState(String state)
    {
        try{
            File folder = new File(statePath);
            if(!folder.exists())
            {
                folder.mkdirs();
            }

            File file = new File(folder, "state");
            FileWriter fw = new FileWriter(file,false);
            fw.write(state);
            fw.close();
        }catch(IOException e) {

            e.printStackTrace();
        }


    }


    /**
     * Marks this instance busy so that a second Connect call returns at once.
     */
    private void startedDownloading()
    {
        downloading = true;
    }

    /**
     * Clears the busy mark; it is reached through CatalogDownloadSuccess or
     * CatalogDownloadFailure.
     */
    private void stoppedDownloading()
    {
        downloading = false;
    }



    /**
     * Backing field for getInstance. Because it is public and static, it can also be replaced from
     * outside.
     */
    public static VCAdapterSQLite ourInstance = null;



    /**
     * Creates the directory and any missing parents when it is not already a directory. The result
     * of mkdirs is ignored, so a failure shows up only when a file is later written there.
     */
    public static void dirChecker(String dir) {
        File f = new File(dir);
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }


    /**
     * Streams the archive entry by entry. Directory entries are checked against and created under
     * databasePath, and file entries are checked against and written under location. Entries whose
     * resolved path falls outside the target are skipped silently. Any exception is logged under
     * the tag "Decompress" and rethrown wrapped in an IOException, which the download's catch
     * turns into a failed state.
     */
    public static void unzip(String zipFile, String location) throws IOException {
        try {
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            // getNextEntry also closes the current entry, so moving on after a directory entry
            // needs no closeEntry.
            while ((ze = zin.getNextEntry()) != null) {

                if(ze.isDirectory()) {
                    // The directory is created only if its canonical path stays inside
                    // databasePath. For example, "sub/../../x/" resolves outside the folder and is
                    // skipped.
                    if (!isWithinFolder(databasePath, databasePath + ze.getName())) {
                        continue;
                    }
                    dirChecker(databasePath + ze.getName());
                } else {
                    // The file is written only inside location. Its parent folder must already
                    // exist, either from an earlier directory entry or because the name has no
                    // folder part; otherwise FileOutputStream throws and the whole unzip fails.
                    if (!isWithinFolder(location, location + ze.getName())) {
                        continue;
                    }
                    FileOutputStream fout = new FileOutputStream(location + ze.getName());

                    // Copies in 8 KB chunks. read returns -1 at the end of the current entry, not
                    // at the end of the archive, so the outer loop continues with the next entry.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }
                    fout.close();
                    zin.closeEntry();
                }

            }
            zin.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            throw new IOException(e);
        }

    }


    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. Adding the
     * separator stops a sibling with a longer name from matching. For example, base "/a/b" becomes
     * prefix "/a/b/", so "/a/b/c.db" passes but "/a/bc/c.db" and "/a/c.db" do not.
     * getCanonicalPath can throw an IOException, which propagates to unzip.
     */
    private static boolean isWithinFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }


    /**
     * Deletes every file in databasePath whose name contains clientId + "-" and ".db" anywhere.
     * With clientId "c1", both "c1-5.db" and "c1-5.db-journal" match. A missing folder makes
     * listFiles return null, and then nothing happens. Results of delete are ignored. With a null
     * clientId, string concatenation makes the pattern "null-".
     */
    public static void deleteLocalCatalog()
    {
        File[] fList = new File(databasePath).listFiles();
        if(fList != null && fList.length > 0) {
            for (File file : fList) {


                if (file.isFile() && file.getName().contains(clientId + "-") && file.getName().contains(".db")) {

                    file.delete();
                }
            }
        }

    }

    /**
     * Logs each file name and returns the first match by the same rule as deleteLocalCatalog.
     * listFiles gives no guaranteed order, so when several matching files exist, which one is
     * returned is not fixed. It returns an empty string when the folder is missing or has no
     * match.
     */
    public static String CheckCatalogOnDevice()
    {



        File[] fList = new File(databasePath).listFiles();
        if(fList != null && fList.length > 0)
        {
            for(File f : fList) {
                MXTLogging.Companion.WrappedLogPrintln("FILE " + f.getName());
                if(f.isFile() && f.getName().contains(clientId + "-") && f.getName().contains(".db") ) {
                    return f.getName();
                }
            }
        }


        return "";
    }


    /**
     * Downloads the CloudFront catalog archive into databasePath, reports progress from 20 to 100,
     * unzips the archive there and deletes the archive. A non-200 status or any exception records
     * the failed state and returns false; true means the archive was fetched and unpacked without
     * an exception.
     */
    private boolean DownLoadCloudFrontCatalog(MXTCompletionHandler handler)
    {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(AWSAssetManager.Companion.BuildCatalogURL());
            urlConnection = (HttpURLConnection) url.openConnection();
            int count;

            // The declared body length is the divisor for progress; getContentLength returns -1
            // when the server gives no length.
            int lengthOfFile = urlConnection.getContentLength();

            // getResponseCode sends the request. A non-200 answer records failure here, so
            // ConnectCloudFront only needs to notify the handler.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                urlConnection.disconnect();
                this.CatalogDownloadFailure();
                return false;
            }

            // The body is read through url.openStream(), which opens its own connection to the
            // same URL, while urlConnection supplies only the status, length and headers.
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

             String catalogfile = AWSAssetManager.Companion.getCloudfront_catalog() + ".zip";



            // A Content-Disposition header overrides the default name. The text after the last "="
            // is taken and quotes are stripped. For example, attachment; filename="c1-7.zip" gives
            // c1-7.zip. Without the header the name is the manifest catalog name plus ".zip".
            String raw = urlConnection.getHeaderField("Content-Disposition");
            if (raw != null && raw.indexOf("=") != -1) {
                 catalogfile = raw.substring(raw.lastIndexOf("=") + 1);
                catalogfile = catalogfile.replace("\"","");
            }


            File file = new File(databasePath, catalogfile);

            // Creates databasePath itself if needed, since it may not exist on first run.
            file.getParentFile().mkdirs();

            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                // Maps bytes read to an 80-point span, and 20 is added when reporting, following
                // the 20 sent after the manifest. For example, 500,000 of 2,000,000 bytes gives
                // 0.25 × 80 = 20, reported as 40. The handler is called after every 1 KB write.
                int progress = (int)((float)total / lengthOfFile * 80);


                output.write(data, 0, count);
                handler.OnProgress(progress + 20);
            }

            output.flush();
            output.close();
            input.close();
            urlConnection.disconnect();

            // The archive is unpacked into the same folder, and then the archive file is removed,
            // so only the extracted files remain there.
            unzip(databasePath+catalogfile, databasePath);
            File zip = new File(databasePath+catalogfile);
            zip.delete();

            // Rescans the folder; the returned name is not used.
            CheckCatalogOnDevice();
        }
        catch(Exception e)
        {
            MXTLogging.Companion.WrappedLogPrintln("Error in response: " + e);
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
            this.CatalogDownloadFailure();
            return false;
        }
        if(urlConnection != null) {
            urlConnection.disconnect();
        }



        return true;
    }


    /**
     * Downloads the GCP catalog file into databasePath as it is, with no unzip step and no
     * progress callbacks during the copy; the handler parameter is not called here. A non-200
     * status or any exception records the failed state and returns false. The finally block closes
     * the stream and disconnects on every path, including after the catch has already done so.
     */
    private boolean DownLoadGCPCatalog(MXTCompletionHandler  handler)
    {
        HttpURLConnection urlConnection = null;
        InputStream input  = null;
        try {
            String urlwithparam = GCPAssetManager.Companion.BuildCatalogURL();
            String temp = "CATALOG URL " + urlwithparam;
            MXTLogging.Companion.WrappedLogPrintln(temp);
            URL url = new URL(urlwithparam);
            int count;


            urlConnection = (HttpURLConnection) url.openConnection();

            int lengthOfFile = urlConnection.getContentLength();
            // getResponseCode sends the request, and its code and message are logged before the
            // status is checked.
            int responseCode = urlConnection.getResponseCode();

            temp = "Content Length : ------------------------------- ";
            temp += (" "  + lengthOfFile);
            MXTLogging.Companion.WrappedLogPrintln( temp);

            temp = "Response Message : -------------------------------";
            temp += (responseCode + " " + urlConnection.getResponseMessage());
            MXTLogging.Companion.WrappedLogPrintln( temp);


            if (responseCode != HttpURLConnection.HTTP_OK) {
                urlConnection.disconnect();
                this.CatalogDownloadFailure();
                return false;
            }

            MXTLogging.Companion.WrappedLogPrintln( "MESSAGE **** CATALOG CAN BE DOWNLOADED");

            MXTLogging.Companion.WrappedLogPrintln( "MESSAGE **** CATALOG DOWNLOAD CONNECTION MADE");




            input = new BufferedInputStream(url.openStream(), 8192);

            // The default file name is the catalog name chosen from the manifest, with nothing
            // appended. A Content-Disposition header can replace it in the same way as in the
            // CloudFront download.
            String catalogfile = GCPAssetManager.Companion.getGcp_catalog();

            MXTLogging.Companion.WrappedLogPrintln( "MESSAGE **** CATALOG DOWNLOAD FILENAME " + catalogfile);

            OutputStream output = null;
            String raw = urlConnection.getHeaderField("Content-Disposition");






            if (raw != null && raw.indexOf("=") != -1) {
                catalogfile = raw.substring(raw.lastIndexOf("=") + 1);
                catalogfile = catalogfile.replace("\"","");
            }


            // ConnectGCP later skips a download only when CheckCatalogOnDevice returns exactly the
            // manifest's catalog name. That needs the saved name to contain clientId + "-" and
            // ".db".
            File file = new File(databasePath, catalogfile);
            file.getParentFile().mkdirs();

            output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            long total = 0;
            MXTLogging.Companion.WrappedLogPrintln(  "MESSAGE **** CATALOG DOWNLOAD OUTPUT STREAM MADE");


            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);

            }

            output.flush();
            output.close();
            input.close();
            urlConnection.disconnect();

            // The byte count is logged only; it is not compared with the declared content length.
            temp = "TOTAL BYTES " + total;
            MXTLogging.Companion.WrappedLogPrintln(temp);
            CheckCatalogOnDevice();
        }
        catch(Exception e)
        {
            MXTLogging.Companion.WrappedLogPrintln("Error in response: " + e);


            try {
                if (input != null) input.close();
            } catch (Exception exception1) {
            }
            // Release the HTTP connection
            if (urlConnection != null)
                urlConnection.disconnect();

            this.CatalogDownloadFailure();
            return false;

        } finally {

            try {
                if (input != null) input.close();
            } catch (Exception exception1) {
            }
            // Release the HTTP connection
            if (urlConnection != null)
                urlConnection.disconnect();
        }




        return true;
    }

    /**
     * Parses the CloudFront manifest JSON into a fresh CLOUDFRONT_MANIFEST and picks this client's
     * catalog file name and version. It returns false, and records failure, when the JSON is empty
     * or malformed. It also returns false, without recording failure, when the catalog name,
     * catalog path prefix or base domain ends up empty; ConnectCloudFront records the failure in
     * that case.
     */
    private boolean ParseCloudFrontManifestCatalog() {

        if(AWSAssetManager.Companion.getCloudfront_manifestjson().isEmpty())
        {
            this.CatalogDownloadFailure();
            return false;
        }

        // A new manifest object replaces the previous one, so the catalog and bin-cache lists do
        // not build up across runs.
        AWSAssetManager.Companion.setCloudfront_publicmanifest(new CLOUDFRONT_MANIFEST());


        try {
            JsonReader reader = new JsonReader(new StringReader(AWSAssetManager.Companion.getCloudfront_manifestjson()));
            reader.beginObject();



            // Keys are handled in whatever order they appear. Unknown keys, including nested
            // objects and arrays, are skipped whole by skipValue.
            while (reader.hasNext()) {
                String name = reader.nextName();

                if(name.equals("latestCatalogs") == true)
                {
                    reader.beginArray();

                    while (reader.hasNext()) {

                         // Each array element becomes its own CATALOG_INFO. Fields that are absent
                         // or JSON null are not set on it, and the local copies fall back to empty
                         // strings.
                         CATALOG_INFO catalog = new CATALOG_INFO();

                        String filename = "";
                        String version = "";
                        String clientappid = "";
                        String checkforActive = "";



                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();

                            if(namecatalog.equals("filename") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    filename = reader.nextString();
                                    catalog.setFilename(filename);
                                }
                                else
                                {
                                    filename = "";
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("clientAppId") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    clientappid = reader.nextString();
                                    catalog.setClientAppId(clientappid);
                                    // A match on clientAppId only marks the entry here. The choice
                                    // is made after endObject, so it does not depend on the order
                                    // of keys inside the entry.
                                    if(catalog.getClientAppId().equals(clientAppId))
                                    {
                                        checkforActive = "match";
                                    }
                                }
                                else
                                {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("version") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    version = reader.nextString();
                                    catalog.setVersion(version);
                                }
                                else
                                {
                                    version = "";
                                    reader.skipValue();
                                }

                            }
                            else
                            {
                                reader.skipValue();
                            }

                        }


                        reader.endObject();
                        // With activelatest_catalog false, latest entries are used. There is no
                        // break, so the last matching entry with a filename wins. For example,
                        // entries c1-1.db and then c1-2.db, both with this clientAppId, leave the
                        // catalog as c1-2.db.
                        if(activelatest_catalog == false)
                        {
                            if(checkforActive.isEmpty() == false) {
                                if(filename.isEmpty() == false) {

                                    AWSAssetManager.Companion.setCloudfront_catalog(filename);
                                    AWSAssetManager.Companion.setCloudfront_catalogversion(version);



                                }

                            }

                        }




                        // Every entry is kept in the manifest list, whether or not it matched.
                        AWSAssetManager.Companion.getCloudfront_publicmanifest().getLatestCatalogs().add(catalog);

                    }
                    reader.endArray();
                }
                else if(name.equals("activeCatalogs") == true)
                {
                    reader.beginArray();

                    while (reader.hasNext()) {

                        CATALOG_INFO catalog = new CATALOG_INFO();



                        String filename = "";
                        String version = "";
                        String clientappid = "";
                        String checkforActive = "";

                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();



                            if(namecatalog.equals("filename") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    filename = reader.nextString();
                                    catalog.setFilename(filename);
                                }
                                else
                                {
                                    filename = "";
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("clientAppId") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    clientappid = reader.nextString();
                                    catalog.setClientAppId(clientappid);
                                    if(catalog.getClientAppId().equals(clientAppId))
                                    {
                                        checkforActive = "match";
                                    }
                                }
                                else
                                {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("version") == true)
                            {
                                if(reader.peek() != JsonToken.NULL)
                                {
                                    version = reader.nextString();
                                    catalog.setVersion(version);

                                }
                                else
                                {
                                    version = "";
                                    reader.skipValue();
                                }

                            }
                            else
                            {
                                reader.skipValue();
                            }

                        }



                        reader.endObject();
                        // Mirror of the latest-catalog rule: with activelatest_catalog true, the
                        // last matching active entry with a filename sets the catalog name and
                        // version.
                        if(activelatest_catalog == true) {
                            if(checkforActive.isEmpty() == false) {
                                if(filename.isEmpty() == false)
                                {

                                    AWSAssetManager.Companion.setCloudfront_catalog(filename);
                                    AWSAssetManager.Companion.setCloudfront_catalogversion(version);


                                }
                            }

                        }



                        AWSAssetManager.Companion.getCloudfront_publicmanifest().getActiveCatalogs().add(catalog);

                    }
                    reader.endArray();
                }
                else if(name.equals("latestBinaryFolderName") == true)
                {
                    // Scalar fields use nextString, which also accepts numbers. A JSON null or a
                    // nested value here throws and fails the whole parse.
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setLatestBinaryFolderName(reader.nextString());
                }
                else if(name.equals("activeBinaryFolderName") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setActiveBinaryFolderName(reader.nextString());
                }
                else if(name.equals("activeAssetSyncFolderName") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setActiveAssetSyncFolderName(reader.nextString());
                }
                else if(name.equals("latestCatalogFilename") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setLatestCatalogFilename(reader.nextString());
                }
                else if(name.equals("clientId") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setClientId(reader.nextString());
                }
                else if(name.equals("environment") == true)
                {
                   AWSAssetManager.Companion.getCloudfront_publicmanifest().setEnvironment(reader.nextString());
                }
                else if(name.equals("baseDomain") == true)
                {

                    // baseDomain is stored in the manager field, which the final check reads, and
                    // also copied into the manifest object.
                    AWSAssetManager.Companion.setCloudfront_catalogbasedomain(reader.nextString());

                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setBaseDomain(AWSAssetManager.Companion.getCloudfront_catalogbasedomain());
                }
                else if(name.equals("shareBaseDomain") == true)
                {

                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setShareBaseDomain(reader.nextString());
                }
                else if(name.equals("assetPathPrefix") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setAssetPathPrefix(reader.nextString());
                }
                else if(name.equals("baseBucket") == true) {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setBaseBucket(reader.nextString());
                }
                else if(name.equals("activeBinaryPathPrefix") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setActiveBinaryPathPrefix(reader.nextString());
                }
                else if(name.equals("latestBinaryPathPrefix") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setLatestBinaryPathPrefix(reader.nextString());
                }
                else if(name.equals("assetSync") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setAssetSync(reader.nextString());
                }
                else if(name.equals("productSync") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setProductSync(reader.nextString());
                }
                else if(name.equals("cacheDomain") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setCacheDomain(reader.nextString());
                }
                else if(name.equals("templateProjectPrefix") == true)
                {
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setTemplateProjectPrefix(reader.nextString());
                }
                else if(name.equals("catalogPathPrefix") == true)
                {
                    // catalogPathPrefix is kept the same way as baseDomain, in the manager field
                    // that is checked at the end and in the manifest object.
                    AWSAssetManager.Companion.setCloudfront_catalogpathprefix(reader.nextString());
                    AWSAssetManager.Companion.getCloudfront_publicmanifest().setCatalogPathPrefix(AWSAssetManager.Companion.getCloudfront_catalogpathprefix());
                }
                else if(name.equals("activeBinCaches") == true)
                {
                    // Bin-cache entries are only collected here; no entry is selected for this
                    // client in the CloudFront parse.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        BINCACHE_INFO bincache = new BINCACHE_INFO();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();
                            if (namecatalog.equals("clientAppId") == true) {
                                if (reader.peek() != JsonToken.NULL) {
                                    String clientappid = reader.nextString();
                                    bincache.setClientAppId(clientappid);
                                } else {
                                    reader.skipValue();
                                }
                            } else if (namecatalog.equals("binaryFolderName") == true) {
                                if (reader.peek() != JsonToken.NULL) {
                                    String binfolder = reader.nextString();
                                    bincache.setBinaryFolderName(binfolder);
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else
                            {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                        AWSAssetManager.Companion.getCloudfront_publicmanifest().getActiveBinCaches().add(bincache);
                    }
                    reader.endArray();
                }
                else if(name.equals("latestBinCaches") == true)
                {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        BINCACHE_INFO bincache = new BINCACHE_INFO();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();
                            if (namecatalog.equals("clientAppId") == true) {
                                if (reader.peek() != JsonToken.NULL) {
                                    String clientappid = reader.nextString();
                                    bincache.setClientAppId(clientappid);
                                } else {
                                    reader.skipValue();
                                }
                            } else if (namecatalog.equals("binaryFolderName") == true) {
                                if (reader.peek() != JsonToken.NULL) {
                                    String binfolder = reader.nextString();
                                    bincache.setBinaryFolderName(binfolder);
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else
                            {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                        AWSAssetManager.Companion.getCloudfront_publicmanifest().getLatestBinCaches().add(bincache);
                    }
                    reader.endArray();
                }
                else
                {
                    reader.skipValue();
                }

            }
            reader.endObject();


        }
        catch(Exception e)
        {
            // Any reader error, such as a type mismatch, truncated JSON or the null unboxing noted
            // above, is recorded as failure.
            this.CatalogDownloadFailure();
            return false;

        }

        // The three required values are checked after parsing, so a manifest that parses cleanly
        // but has no entry for this clientAppId still returns false here.
        if(TextUtils.isEmpty(AWSAssetManager.Companion.getCloudfront_catalog()) == true)
        {
            return false;
        }

        if(TextUtils.isEmpty(AWSAssetManager.Companion.getCloudfront_catalogpathprefix()) == true)
        {
            return false;
        }
        if(TextUtils.isEmpty(AWSAssetManager.Companion.getCloudfront_catalogbasedomain()) == true) {
            return false;
        }
        return true;

    }


    /**
     * Parses the GCP manifest JSON into a fresh GCP_MANIFEST with four catalog lists (AR and full,
     * each latest and active) plus bin caches. It then selects this app's catalog, extension,
     * version, binary path prefix and binary folder. It returns false with a recorded failure for
     * empty or malformed JSON, and returns false without one when the catalog name, AR catalog
     * path prefix or base domain is empty.
     */
    private boolean ParseGCPManifestCatalog()
    {
        if(GCPAssetManager.Companion.getGcp_manifestjson().isEmpty() == true)
        {
            this.CatalogDownloadFailure();
            return false;
        }
        GCPAssetManager.Companion.setGcp_publicmanifest(new GCP_MANIFEST());

        try {

            JsonReader reader = new JsonReader(new StringReader(GCPAssetManager.Companion.getGcp_manifestjson()));
            reader.beginObject();



            while (reader.hasNext()) {
                String name = reader.nextName();

                if(name.equals("latestARCatalogs") == true)
                {

                    reader.beginArray();

                    while (reader.hasNext())
                    {

                        // Unlike the CloudFront parse, nothing is chosen while reading. Every
                        // entry is stored with filename, clientAppId, version and extension, and
                        // the selection happens after the whole document is read.
                        CATALOG_INFO catalog = new CATALOG_INFO();


                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();

                            if(namecatalog.equals("filename") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setFilename(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("clientAppId") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setClientAppId(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("version") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setVersion(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }

                            }
                            else if( namecatalog.equals("extension") == true)
                            {

                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setExtension(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else
                            {
                                reader.skipValue();
                            }
                        }


                        reader.endObject();


                        GCPAssetManager.Companion.getGcp_publicmanifest().getLatestARCatalogs().add(catalog);

                    }
                    reader.endArray();
                }
                else if(name.equals("activeARCatalogs") == true)
                {

                    reader.beginArray();

                    while (reader.hasNext())
                    {

                        CATALOG_INFO catalog = new CATALOG_INFO();


                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();

                            if(namecatalog.equals("filename") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setFilename(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("clientAppId") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setClientAppId(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("version") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setVersion(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }

                            }
                            else if( namecatalog.equals("extension") == true)
                            {

                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setExtension(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else
                            {
                                reader.skipValue();
                            }
                        }


                        reader.endObject();

                        GCPAssetManager.Companion.getGcp_publicmanifest().getActiveARCatalogs().add(catalog);

                    }
                    reader.endArray();
                }
                else if(name.equals("latestCatalogs") == true)
                {

                    reader.beginArray();

                    while (reader.hasNext())
                    {

                        CATALOG_INFO catalog = new CATALOG_INFO();




                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();

                            if(namecatalog.equals("filename") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setFilename(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("clientAppId") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setClientAppId(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("version") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setVersion(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }

                            }
                            else if( namecatalog.equals("extension") == true)
                            {

                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setExtension(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else
                            {
                                reader.skipValue();
                            }
                        }


                        reader.endObject();


                        GCPAssetManager.Companion.getGcp_publicmanifest().getLatestCatalogs().add(catalog);

                    }
                    reader.endArray();
                }
                else if(name.equals("activeCatalogs") == true)
                {

                    reader.beginArray();

                    while (reader.hasNext())
                    {

                        CATALOG_INFO catalog = new CATALOG_INFO();


                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();

                            if(namecatalog.equals("filename") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setFilename(reader.nextString());

                                } else {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("clientAppId") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setClientAppId(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else if(namecatalog.equals("version") == true)
                            {
                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setVersion(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }

                            }
                            else if( namecatalog.equals("extension") == true)
                            {

                                if(reader.peek() != JsonToken.NULL) {
                                    catalog.setExtension(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else
                            {
                                reader.skipValue();
                            }
                        }


                        reader.endObject();

                        GCPAssetManager.Companion.getGcp_publicmanifest().getActiveCatalogs().add(catalog);

                    }
                    reader.endArray();
                }
                else if(name.equals("latestBinaryFolderName") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setLatestBinaryFolderName(reader.nextString());
                }
                else if(name.equals("activeBinaryFolderName") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setActiveBinaryFolderName(reader.nextString());
                }
                else if(name.equals("activeAssetSyncFolderName") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setActiveAssetSyncFolderName(reader.nextString());
                }
                else if(name.equals("latestCatalogFilename") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setLatestCatalogFilename(reader.nextString());
                }
                else if(name.equals("clientId") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setClientId(reader.nextString());
                }
                else if(name.equals("environment") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setEnvironment(reader.nextString());
                }
                else if(name.equals("baseDomain") == true)
                {

                    // The base domain is kept only in the manifest object during the parse; it is
                    // copied to the manager after the parse succeeds.
                    GCPAssetManager.Companion.getGcp_publicmanifest().setBaseDomain(reader.nextString());
                }
                else if(name.equals("shareBaseDomain") == true)
                {

                    GCPAssetManager.Companion.getGcp_publicmanifest().setShareBaseDomain(reader.nextString());
                }
                else if(name.equals("assetPathPrefix") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setAssetPathPrefix(reader.nextString());
                }
                else if(name.equals("baseBucket") == true) {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setBaseBucket(reader.nextString());
                }
                else if(name.equals("activeBinaryPathPrefix") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setActiveBinaryPathPrefix(reader.nextString());
                }
                else if(name.equals("latestBinaryPathPrefix") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setLatestBinaryPathPrefix(reader.nextString());
                }
                else if(name.equals("assetSync") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setAssetSync(reader.nextString());
                }
                else if(name.equals("productSync") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setProductSync(reader.nextString());
                }
                else if(name.equals("cacheDomain") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setCacheDomain(reader.nextString());
                }
                else if(name.equals("templateProjectPrefix") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setTemplateProjectPrefix(reader.nextString());
                }
                else if(name.equals("catalogPathPrefix") == true)
                {
                    GCPAssetManager.Companion.getGcp_publicmanifest().setCatalogPathPrefix(reader.nextString());
                }
                else if(name.equals("arCatalogPathPrefix") == true)
                {

                    GCPAssetManager.Companion.getGcp_publicmanifest().setArCatalogPathPrefix(reader.nextString());
                }
                else if(name.equals("activeBinCaches") == true)
                {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        BINCACHE_INFO bincache = new BINCACHE_INFO();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();
                            if (namecatalog.equals("clientAppId") == true) {
                                if (reader.peek() != JsonToken.NULL) {
                                    String clientappid = reader.nextString();
                                    bincache.setClientAppId(clientappid);
                                } else {
                                    reader.skipValue();
                                }
                            } else if (namecatalog.equals("binaryFolderName") == true) {
                                if (reader.peek() != JsonToken.NULL) {
                                    String binfolder = reader.nextString();
                                    bincache.setBinaryFolderName(binfolder);
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else
                            {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                        GCPAssetManager.Companion.getGcp_publicmanifest().getActiveBinCaches().add(bincache);
                    }
                    reader.endArray();
                }
                else if(name.equals("latestBinCaches") == true)
                {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        BINCACHE_INFO bincache = new BINCACHE_INFO();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String namecatalog = reader.nextName();
                            if (namecatalog.equals("clientAppId") == true) {
                                if (reader.peek() != JsonToken.NULL) {
                                    String clientappid = reader.nextString();
                                    bincache.setClientAppId(clientappid);
                                } else {
                                    reader.skipValue();
                                }
                            } else if (namecatalog.equals("binaryFolderName") == true) {
                                if (reader.peek() != JsonToken.NULL) {
                                    String binfolder = reader.nextString();
                                    bincache.setBinaryFolderName(binfolder);
                                } else {
                                    reader.skipValue();
                                }
                            }
                            else
                            {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                        GCPAssetManager.Companion.getGcp_publicmanifest().getLatestBinCaches().add(bincache);
                    }
                    reader.endArray();
                }
                else
                {
                    // Unknown top-level keys are skipped with their whole value.
                    reader.skipValue();
                }

            }
            reader.endObject();

        }
        catch(Exception e)
        {
            this.CatalogDownloadFailure();
            return false;

        }

        // The base domain is copied to the manager before the required-field checks, so it is set
        // even when the method then returns false.
        GCPAssetManager.Companion.setGcp_basedomain(GCPAssetManager.Companion.getGcp_publicmanifest().getBaseDomain());

        // Two flags pick one of four lists. usearorfullcat true selects the AR lists, and
        // useactiveorlatest true selects active over latest. For example, true and false select
        // latestARCatalogs. The first entry whose clientAppId equals the discovered app ID wins
        // because of the break.
        if(GCPAssetManager.Companion.getGcp_usearorfullcat() == true)
        {
            for(CATALOG_INFO info : GCPAssetManager.Companion.getGcp_useactiveorlatest() ? GCPAssetManager.Companion.getGcp_publicmanifest().getActiveARCatalogs() : GCPAssetManager.Companion.getGcp_publicmanifest().getLatestARCatalogs())
            {
                if(info.getClientAppId().equals(GCPAssetManager.Companion.getGcp_appId()))
                {
                    GCPAssetManager.Companion.setGcp_catalog(info.getFilename());
                    GCPAssetManager.Companion.setGcp_catalogextension(info.getExtension());
                    GCPAssetManager.Companion.setGcp_catalogversion(info.getVersion());
                    break;
                }
            }
        }
        else
        {
            for(CATALOG_INFO info : GCPAssetManager.Companion.getGcp_useactiveorlatest() ? GCPAssetManager.Companion.getGcp_publicmanifest().getActiveCatalogs() : GCPAssetManager.Companion.getGcp_publicmanifest().getLatestCatalogs())
            {
                if(info.getClientAppId().equals(GCPAssetManager.Companion.getGcp_appId()))
                {
                    GCPAssetManager.Companion.setGcp_catalog(info.getFilename());
                    GCPAssetManager.Companion.setGcp_catalogextension(info.getExtension());
                    GCPAssetManager.Companion.setGcp_catalogversion(info.getVersion());
                    break;
                }
            }
        }

        // The binary path prefix follows the active/latest flag only; it is the same for AR and
        // full catalogs.
        GCPAssetManager.Companion.setGcp_binarypathprefix(GCPAssetManager.Companion.getGcp_useactiveorlatest() ? GCPAssetManager.Companion.getGcp_publicmanifest().getActiveBinaryPathPrefix() : GCPAssetManager.Companion.getGcp_publicmanifest().getLatestBinaryPathPrefix()) ;

        // The first bin cache for this app ID sets the binary folder name. When none matches, that
        // field keeps whatever value it had before.
        for(BINCACHE_INFO info : GCPAssetManager.Companion.getGcp_useactiveorlatest() ? GCPAssetManager.Companion.getGcp_publicmanifest().getActiveBinCaches() : GCPAssetManager.Companion.getGcp_publicmanifest().getLatestBinCaches())
        {
            if(info.getClientAppId().equals(GCPAssetManager.Companion.getGcp_appId()))
            {
                GCPAssetManager.Companion.setGcp_binaryfoldername(info.getBinaryFolderName());
                break;
            }
        }



        if(GCPAssetManager.Companion.getGcp_catalog().isEmpty() == true)
        {
            return false;
        }

        // The AR catalog path prefix is required even when full catalogs are selected.
        if(GCPAssetManager.Companion.getGcp_publicmanifest().getArCatalogPathPrefix().isEmpty() == true)
        {
            return false;
        }
        if(GCPAssetManager.Companion.getGcp_publicmanifest().getBaseDomain().isEmpty() == true) {
            return false;
        }
        return true;


    }

    /**
     * Fetches the register JSON and extracts the signing values and manifest domain from its
     * dataMap object. It returns true only when Policy, Signature, Key-Pair-Id and Domain are all
     * non-empty. A non-200 status or any exception records failure and returns false.
     */
    private boolean   RetrieveCloudFrontRegister() {

        boolean manifestsuccess = false;
        HttpURLConnection urlConnection = null;
        try
        {

            URL url = new URL(AWSAssetManager.Companion.getCloudfrontregister_endpoint());
            urlConnection = (HttpURLConnection) url.openConnection();

            if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                urlConnection.disconnect();
                this.CatalogDownloadFailure();
                return manifestsuccess;

            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String inputline = "";
            // The stored JSON is cleared before reading, so text from an earlier run is not
            // prefixed. readLine drops line breaks, which leaves JSON tokens intact because
            // whitespace between them is optional.
            AWSAssetManager.Companion.setCloudfront_registerjson(inputline);
            while ((inputline = reader.readLine()) != null) {
                AWSAssetManager.Companion.setCloudfront_registerjson(AWSAssetManager.Companion.getCloudfront_registerjson() + inputline);
            }

            reader.close();
            urlConnection.disconnect();

            JsonReader reader2 = new JsonReader(new StringReader(AWSAssetManager.Companion.getCloudfront_registerjson()));
            reader2.beginObject();



            while (reader2.hasNext()) {
                String name = reader2.nextName();



                // rawSignedUrl is skipped, and only the dataMap fields are used.
                if (name.equals("rawSignedUrl") == true) {

                    reader2.skipValue();

                } else if (name.equals("dataMap") == true) {
                    reader2.beginObject();


                    while (reader2.hasNext()) {
                        String namecatalog = reader2.nextName();

                        if (namecatalog.equals("Policy") == true) {

                            AWSAssetManager.Companion.setCloudfront_policy(reader2.nextString());
                        } else if (namecatalog.equals("Signature") == true) {
                            AWSAssetManager.Companion.setCloudfront_signature(reader2.nextString());
                        } else if (namecatalog.equals("Domain") == true) {
                            // Domain becomes the manifest endpoint. RetrieveCloudFrontManifest
                            // appends "manifest/" to it directly, so it must end with a slash.
                            AWSAssetManager.Companion.setCloudfrontmanifest_endpoint(reader2.nextString());

                        } else if (namecatalog.equals("Key-Pair-Id") == true) {
                            AWSAssetManager.Companion.setCloudfront_keypairid(reader2.nextString());
                        } else {
                            reader2.skipValue();
                        }
                    }


                    reader2.endObject();
                } else {
                    reader2.skipValue();

                }

            }
            reader2.endObject();


        } catch (Exception e) {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
            this.CatalogDownloadFailure();
            return manifestsuccess;


        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // All four values must be present. An empty Domain would leave RetrieveCloudFrontManifest
        // without a host to call.
        manifestsuccess = !TextUtils.isEmpty(AWSAssetManager.Companion.getCloudfront_policy()) && !TextUtils.isEmpty(AWSAssetManager.Companion.getCloudfront_signature()) && !TextUtils.isEmpty(AWSAssetManager.Companion.getCloudfront_keypairid()) && !TextUtils.isEmpty(AWSAssetManager.Companion.getCloudfrontmanifest_endpoint());

        return manifestsuccess;
    }



    /**
     * Downloads the client's manifest from the register-supplied domain, signed with the Policy,
     * Signature and Key-Pair-Id query values, and stores the raw text for
     * ParseCloudFrontManifestCatalog. It returns true when any text was received; the content is
     * not checked until the parse.
     */
    private boolean  RetrieveCloudFrontManifest() {

        boolean manifestsuccess = false;
        HttpURLConnection urlConnection = null;
        try
        {

            // Builds Domain + "manifest/" + clientId +
            // ".manifest?Policy=P&Signature=S&Key-Pair-Id=K". For example, clientId c1 gives
            // ".../manifest/c1.manifest?..." The three values are appended as received, so they
            // must already be URL-safe.
            URL url = new URL( AWSAssetManager.Companion.getCloudfrontmanifest_endpoint() + "manifest/" + clientId +
                    ".manifest?Policy=" + AWSAssetManager.Companion.getCloudfront_policy()  + "&Signature=" + AWSAssetManager.Companion.getCloudfront_signature() + "&Key-Pair-Id=" +  AWSAssetManager.Companion.getCloudfront_keypairid());
            urlConnection = (HttpURLConnection) url.openConnection();

            if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                urlConnection.disconnect();
                this.CatalogDownloadFailure();
                return manifestsuccess;

            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String inputline = "";
            AWSAssetManager.Companion.setCloudfront_manifestjson(inputline);
            while ((inputline = reader.readLine()) != null) {

                AWSAssetManager.Companion.setCloudfront_manifestjson(AWSAssetManager.Companion.getCloudfront_manifestjson()  + inputline);
            }

            reader.close();
            urlConnection.disconnect();



        }
        catch (Exception e)
        {

            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
            this.CatalogDownloadFailure();
            return manifestsuccess;
        }

        finally
        {

            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        // Success means only that the text is non-empty; a 200 response with an empty body returns
        // false without recording a failure state, which ConnectCloudFront then records.
        manifestsuccess = !AWSAssetManager.Companion.getCloudfront_manifestjson().isEmpty();

        return manifestsuccess;

    }

    /**
     * Downloads the GCP manifest from the endpoint that discovery supplied and stores its text,
     * without line breaks, for ParseGCPManifestCatalog. It returns true when the text is
     * non-empty. The reader and connection are closed in the catch and again in finally.
     */
    private boolean   RetrieveGCPManifest() {

        boolean manifestsuccess = false;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try
        {


            URL url = new URL( GCPAssetManager.Companion.getGcp_manifestEndpoint());


            MXTLogging.Companion.WrappedLogPrintln("URL " + url);
            urlConnection = (HttpURLConnection) url.openConnection();

            if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                urlConnection.disconnect();
                this.CatalogDownloadFailure();
                return manifestsuccess;

            }

            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String inputline = "";
            // Clears the stored manifest first, so the loop builds it from this response only.
            GCPAssetManager.Companion.setGcp_manifestjson(inputline);
            while ((inputline = reader.readLine()) != null) {

                GCPAssetManager.Companion.setGcp_manifestjson(GCPAssetManager.Companion.getGcp_manifestjson()  + inputline);
            }

            reader.close();
            urlConnection.disconnect();



        }
        catch (Exception e)
        {

            MXTLogging.Companion.WrappedLogPrintln("GCP MANIFEST EXCEPTION");
            Log.e("GCP MANIFEST", "EXCEPTION", e);
            try {
                if (reader != null) reader.close();
            } catch (Exception exception1) {
            }
            // Release the HTTP connection
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            this.CatalogDownloadFailure();
            return manifestsuccess;
        }

        finally
        {

            try {
                if (reader != null) reader.close();
            } catch (Exception exception1) {
            }
            // Release the HTTP connection
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        manifestsuccess = !GCPAssetManager.Companion.getGcp_manifestjson().isEmpty();

        return manifestsuccess;

    }



    /**
     * Calls the discovery endpoint with the API key appended directly and stores the endpoint
     * values, IDs and CDN signing values from its flat JSON object in GCPAssetManager. It returns
     * true only when clientId, appId, manifestEndpoint, prodEndpoint and devEndpoint are all
     * non-empty. The secret and cdn fields are optional.
     */
    private boolean RetrieveGCPDiscoveryData()
    {


        boolean discoverysuccess = false;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try
        {

            // The key is concatenated without a separator, so the discovery endpoint must already
            // end with whatever query text the key follows.
            URL url = new URL(GCPAssetManager.Companion .getGcp_discoveryendpoint() + GCPAssetManager.Companion.getGcp_apikey());
            urlConnection = (HttpURLConnection) url.openConnection();
            // The API key is left out of the logged URL
            String temp = "URL " + GCPAssetManager.Companion.getGcp_discoveryendpoint();
            MXTLogging.Companion.WrappedLogPrintln(temp);
            int responseCode = urlConnection.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK)
            {
                urlConnection.disconnect();
                temp = "GCP DISCOVERY RESPONSE " + responseCode;
                MXTLogging.Companion.WrappedLogPrintln(temp);
                this.CatalogDownloadFailure();
                return discoverysuccess;

            }

            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String inputline = "";
            // The stored discovery text is cleared before reading so that each run parses only
            // this response.
            GCPAssetManager.Companion.setGcp_discoveryjson(inputline);
            while ((inputline = reader.readLine()) != null) {
                GCPAssetManager.Companion.setGcp_discoveryjson(GCPAssetManager.Companion.getGcp_discoveryjson() + inputline);
            }

            reader.close();
            urlConnection.disconnect();

            JsonReader reader2 = new JsonReader(new StringReader(GCPAssetManager.Companion.getGcp_discoveryjson()));
            reader2.beginObject();

            while (reader2.hasNext()) {
                String name = reader2.nextName();


                // Values use nextString; a JSON null or nested value for any of these keys throws
                // and makes discovery fail.
                if(name.equals("clientId") == true) {
                    GCPAssetManager.Companion.setGcp_clientId(reader2.nextString());
                }
                else if(name.equals("appId") == true)
                {
                    GCPAssetManager.Companion.setGcp_appId(reader2.nextString());
                }
                else if(name.equals("secret") == true)
                {
                    GCPAssetManager.Companion.setGcp_secret(reader2.nextString());
                }
                else if(name.equals("prodEndpoint") == true)
                {
                    GCPAssetManager.Companion.setGcp_prodEndpoint(reader2.nextString());
                }
                else if(name.equals("devEndpoint") == true)
                {
                    GCPAssetManager.Companion.setGcp_devEndpoint(reader2.nextString());
                }
                else if(name.equals("analyticsBaseEndpoint") == true)
                {
                    GCPAssetManager.Companion.setGcp_analyticsbaseendpoint(reader2.nextString());
                }
                else if(name.equals("cdnExpires") == true)
                {
                    GCPAssetManager.Companion.setGcp_cdnExpires(reader2.nextString());
                }
                else if(name.equals("cdnKeyName") == true)
                {
                    GCPAssetManager.Companion.setGcp_cdnKeyName(reader2.nextString());
                }
                else if(name.equals("cdnSignature") == true)
                {
                    GCPAssetManager.Companion.setGcp_cdnSignature(reader2.nextString());
                }
                else if(name.equals("manifestEndpoint") == true)
                {
                    GCPAssetManager.Companion.setGcp_manifestEndpoint(reader2.nextString());
                }
                else
                {
                    reader2.skipValue();
                }


            }

            reader2.endObject();



        }
        catch (Exception e)
        {
            MXTLogging.Companion.WrappedLogPrintln("GCP DISCOVERY EXCEPTION ");
            Log.e("GCP DISCOVERY", "EXCEPTION", e);
            try {
                if (reader != null) reader.close();
            } catch (Exception exception1) {
            }
            // Release the HTTP connection
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            this.CatalogDownloadFailure();
            return discoverysuccess;
        }

        finally
        {
            try {
                if (reader != null) reader.close();
            } catch (Exception exception1) {
            }
            // Release the HTTP connection
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        discoverysuccess =  !GCPAssetManager.Companion.getGcp_clientId().isEmpty() &&
                            !GCPAssetManager.Companion.getGcp_appId().isEmpty()  &&
                            !GCPAssetManager.Companion.getGcp_manifestEndpoint().isEmpty() &&
                            !GCPAssetManager.Companion.getGcp_prodEndpoint().isEmpty() &&
                            !GCPAssetManager.Companion.getGcp_devEndpoint().isEmpty();

        return discoverysuccess;
    }

    /**
     * Clears the busy flag and persists the loaded marker through the static setter, which writes
     * into statePath.
     */
    private void CatalogDownloadSuccess()
    {
        this.stoppedDownloading();
        this.setCatalogLoadedState(VCAdapterSQLite.CATALOG_LOADED_STATE_LOADED);
    }

    /**
     * Clears the busy flag and persists the failed marker. Helpers and the Connect methods may
     * both call it for one failure; the second call only rewrites the same marker.
     */
    private void CatalogDownloadFailure()
    {
        this.stoppedDownloading();
        this.setCatalogLoadedState(VCAdapterSQLite.CATALOG_LOADED_STATE_FAILED);
    }




    /**
     * Runs the CloudFront flow end to end on the calling thread: register, manifest, parse, then
     * either keep the catalog already on disk or download and unzip a new one. It reports progress
     * 10 and 20, then 20 to 100 during a download, and finishes with OnSuccess(100). Network I/O
     * on Android's main thread throws NetworkOnMainThreadException, which the helpers' catch
     * blocks turn into a failure, so call it from a worker thread.
     */
    public void ConnectCloudFront( Context context, String registerURL, String client_id, String client_app_id, boolean activeOrLatest,  boolean forceDownload, MXTCompletionHandler  handler)
    {
        if(this.downloading == false) {
            this.startedDownloading();



            // Paths and identity are set before any helper runs, because the register, manifest,
            // scan and delete steps all read these static fields.
            statePath = context.getFilesDir().toString() + "/storedstate/";
            databasePath = getDatabasePath(context);

            // Both managers are reset before the new register endpoint is stored, so the endpoint
            // set next is not cleared by the reset.
            AWSAssetManager.Companion.ResetCloudFrontData();
            GCPAssetManager.Companion.ResetGCPData();


            AWSAssetManager.Companion.setCloudfrontregister_endpoint(registerURL);
            clientId = client_id;
            clientAppId = client_app_id;
            activelatest_catalog = activeOrLatest;
            forcedownload_catalog = forceDownload;



            if(this.RetrieveCloudFrontRegister() == false)
            {
                this.CatalogDownloadFailure();
                handler.OnFailure( new Exception("MESSAGE *** FAILED RETRIEVE CLOUD FRONT REGISTER"));

                return ;
            }

            int percent = 10;
            handler.OnProgress(percent);
            if(this.RetrieveCloudFrontManifest() == false)
            {
                this.CatalogDownloadFailure();
                handler.OnFailure( new Exception("MESSAGE *** FAILED RETRIEVE CLOUD FRONT MANIFEST"));
                return;
            }
            percent = 20;
            handler.OnProgress(percent);



            if(this.ParseCloudFrontManifestCatalog() == false)
            {
                this.CatalogDownloadFailure();
                handler.OnFailure( new Exception("MESSAGE **** CManifest parsin failed"));

                return;
            }


            boolean catalogReady = false;

            String ondevicecatalogname = this.CheckCatalogOnDevice();
            // && binds tighter than ||, so the local catalog is deleted when a download is forced,
            // or when a catalog exists on disk under a name different from the manifest's. For
            // example, c1-3.db on disk with c1-4.db in the manifest is deleted; an empty scan
            // result deletes nothing.
            if (this.forcedownload_catalog == true || ondevicecatalogname.equals(AWSAssetManager.Companion.getCloudfront_catalog()) == false && ondevicecatalogname.isEmpty() == false) {
                this.deleteLocalCatalog();
            }

            // When the file on disk already has the manifest's name and no download is forced, the
            // download is skipped and progress jumps from 20 straight to 100.
            if (this.forcedownload_catalog == false && ondevicecatalogname.equals(AWSAssetManager.Companion.getCloudfront_catalog()) == true) {
                catalogReady = true;
            } else {
                catalogReady = this.DownLoadCloudFrontCatalog(handler);
            }

            // A failed download has already recorded the failed state and cleared the busy flag,
            // so only the handler is told here.
            if (catalogReady == false) {
                handler.OnFailure(new Exception(" Catalog load state failed "));
                return;
            }

            AWSAssetManager.Companion.setRegisterdomain(AWSAssetManager.Companion.getCloudfrontmanifest_endpoint());

            // The binary prefix and folder follow the same active/latest choice that picked the
            // catalog.
            AWSAssetManager.Companion.setManifestbinaryprefix(this.activelatest_catalog ? AWSAssetManager.Companion.getCloudfront_publicmanifest().getActiveBinaryPathPrefix() : AWSAssetManager.Companion.getCloudfront_publicmanifest().getLatestBinaryPathPrefix());
            AWSAssetManager.Companion.setManifestbinaryfoldername(this.activelatest_catalog ? AWSAssetManager.Companion.getCloudfront_publicmanifest().getActiveBinaryFolderName() : AWSAssetManager.Companion.getCloudfront_publicmanifest().getLatestBinaryFolderName());

            AWSAssetManager.Companion.setRegisterpolicy(AWSAssetManager.Companion.getCloudfront_policy());
            AWSAssetManager.Companion.setRegistersignature(AWSAssetManager.Companion.getCloudfront_signature());
            AWSAssetManager.Companion.setRegisterkeypair(AWSAssetManager.Companion.getCloudfront_keypairid());


            // The loaded state is persisted before OnSuccess, so a handler that reads
            // getCatalogLoadedState sees the new value.
            this.CatalogDownloadSuccess();

            percent = 100;
            handler.OnSuccess(percent);
        }
        else
        {

            // A call made while a download is in progress returns here without calling the
            // handler, so that caller gets no success or failure callback.
            return;
        }


    }

    /**
     * Runs the GCP flow on the calling thread: discovery, manifest, parse, then either keep the
     * catalog on disk or download the file. It reports progress 10, 20 and 30, then 100, followed
     * by OnSuccess(100). prodordev, activeOrLatest and usearorfull are stored in GCPAssetManager
     * before the network steps that read them.
     */
    public void ConnectGCP(Context context, boolean prodordev, boolean activeOrLatest, String discoveryendpoint, String apikey, boolean usearorfull,  MXTCompletionHandler  handler)
    {
        if(this.downloading == false) {

            this.startedDownloading();


            statePath = context.getFilesDir().toString() + "/storedstate/";
            databasePath = getDatabasePath(context);

            GCPAssetManager.Companion.ResetGCPData();
            AWSAssetManager.Companion.ResetCloudFrontData();

            GCPAssetManager.Companion.setGcp_discoveryendpoint(discoveryendpoint);
            GCPAssetManager.Companion.setGcp_apikey(apikey);

            GCPAssetManager.Companion.setGcp_usearorfullcat(usearorfull);

            GCPAssetManager.Companion.setGcp_useactiveorlatest(activeOrLatest);

            // GCP runs never force a download, so the on-disk check alone decides whether to
            // fetch.
            forcedownload_catalog = false;


            GCPAssetManager.Companion.setGcp_useprodordev(prodordev);

            if (this.RetrieveGCPDiscoveryData() == false) {


                MXTLogging.Companion.WrappedLogPrintln("CP DISCOVERY FAILED");
                this.CatalogDownloadFailure();
                handler.OnFailure(new Exception("CP DISCOVERY FAILED"));
                return;
            }
            int percent = 10;



            handler.OnProgress(percent);
            if (this.RetrieveGCPManifest() == false) {
                MXTLogging.Companion.WrappedLogPrintln("GCP MANIFEST FAILED");
                this.CatalogDownloadFailure();
                handler.OnFailure(new Exception("GCP MANIFEST FAILED"));

                return;
            }
            percent = 20;
            handler.OnProgress(percent);



            if (this.ParseGCPManifestCatalog() == false) {
                this.CatalogDownloadFailure();

                handler.OnFailure(new Exception("Retrieve catelog failed"));

                return;
            }
            percent = 30;
            handler.OnProgress(percent);

            // The client identity comes from discovery and must be set before
            // CheckCatalogOnDevice, which matches file names on clientId + "-". Scanning with the
            // previous run's ID could find, or miss, the wrong file.
            this.clientId = GCPAssetManager.Companion.getGcp_clientId();
            this.clientAppId = GCPAssetManager.Companion.getGcp_appId();


            boolean catalogReady = false;

            String ondevicecatalogname = this.CheckCatalogOnDevice();
            // The same delete rule as in ConnectCloudFront, with the operands reordered. A stale
            // file under another name is removed, while an empty scan result deletes nothing.
            if (this.forcedownload_catalog == true || ondevicecatalogname.isEmpty() == false && ondevicecatalogname.equals(GCPAssetManager.Companion.getGcp_catalog()) == false) {
                this.deleteLocalCatalog();
            }

            if (this.forcedownload_catalog == false && ondevicecatalogname.equals(GCPAssetManager.Companion.getGcp_catalog()) == true) {
                catalogReady = true;
            } else {
                catalogReady = this.DownLoadGCPCatalog(handler);
            }

            // The failed state is written again even though a failed download has already written
            // it; the second write is the same value.
            if (catalogReady == false) {
                this.CatalogDownloadFailure();
                handler.OnFailure(new Exception(" Catalog load state failed "));
                return;
            }

            this.CatalogDownloadSuccess();

            percent = 100;
            // Progress is raised to 100 on its own before OnSuccess, because the GCP download
            // sends no progress while copying.
            handler.OnProgress(percent);
            handler.OnSuccess(100);



        }
        else
        {
            // As in ConnectCloudFront, an overlapping call returns without any handler callback.
            return;
        }


    }


}
