/*
 * Keeps a JSON array as text in a private file named auctionDB.json in the files directory of the
 * given Context. Writes replace the whole file with the array's text. Reads go through readFile,
 * which first creates the file if it is absent, and an empty file reads as an empty array. IO and
 * JSON errors are passed to StaticWorker.complainToFirebase and are not rethrown. The readFile
 * overload that takes an AssetManager reads a file of the same name from the app's assets instead.
 */
package net.quavero.auctioncheckermvc.auctions.filesworker;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;

import org.json.JSONArray;
import org.json.JSONException;

public class FileWorkerImpl implements FileWorker {

    private Context context;
    /**
     * Raw text from the most recent readFileToJsonArray call.
     */
    String dataString;
    private File cacheDir;

    public FileWorkerImpl(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void createJsonFile() throws JSONException{
        File jsonFile = new File(context.getFilesDir(), "auctionDB.json");
        try {
            // Creates an empty file only on first use; an existing file keeps its content.
            if (!jsonFile.exists()) {
                jsonFile.createNewFile();
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();

            }
        } catch (IOException e) {
            StaticWorker.complainToFirebase(e.toString());
        }
    }

    @Override
    public void writeJsonFile(JSONArray jsonArray) {
        File jsonFile = new File(context.getFilesDir(), "auctionDB.json");
        try {
            if (!jsonFile.exists()) {
                jsonFile.createNewFile();
            }
            // Opening in MODE_PRIVATE truncates the file, so afterwards it holds only the new
            // array's text.
            FileOutputStream os = context.openFileOutput("auctionDB.json", Context.MODE_PRIVATE);
            os.write(jsonArray.toString().getBytes());
            os.close();
        } catch (IOException e) {
            StaticWorker.complainToFirebase(e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void clearFile() {
        try {
            // Opening in MODE_PRIVATE truncates the file to zero length and the empty write adds
            // nothing, so the file ends up empty, which later reads turn into an empty array.
            FileOutputStream os = context.openFileOutput("auctionDB.json", Context.MODE_PRIVATE);
            os.flush();
            os.write("".getBytes());
            os.close();
        } catch (IOException e) {
            StaticWorker.complainToFirebase(e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public JSONArray readFileToJsonArray() throws JSONException {
        // Stays null when the text is not valid JSON, so callers can get null as well as an empty
        // array.
        JSONArray jsonArray = null;
        try {
            dataString = readFile();
            if(!dataString.equals("")){
                jsonArray = new JSONArray(dataString);
            } else {
                jsonArray = new JSONArray();
            }
        } catch (JSONException e) {
            StaticWorker.complainToFirebase(e.toString());
        }
        return jsonArray;
    }

    public String readFile() throws JSONException{
            String json = "";
            File jsonFile = new File(context.getFilesDir(), "auctionDB.json");
            try {
                // Ensures the file exists so that FileInputStream does not fail on first run.
                createJsonFile();
                InputStream is = new BufferedInputStream(new FileInputStream(jsonFile));
                // The buffer is sized from available() and filled by a single read; after an IO
                // error json stays empty.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                StaticWorker.complainToFirebase(ex.getMessage());
                ex.printStackTrace();
            }
        return json;
    }
    
    /**
     * Joins lines without their line breaks, so '[1,' and '2]' become '[1,2]'; after an IO error
     * it returns whatever was read so far.
     */
    public String readFile(AssetManager assetManager) throws JSONException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(assetManager.open("auctionDB.json"), "UTF-8"));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                text.append(mLine);
            }
        } catch (IOException ex) {
            StaticWorker.complainToFirebase(ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return text.toString();
    }
}
