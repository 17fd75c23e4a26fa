/*
 * Shows a splash screen while it fills MainActivity's static URLs, year range and vehicle and part
 * lists, then opens MainActivity or shows an error and closes. onCreate sets the URLs, app version
 * and last year, then after a short delay starts DownloadTask, whose background step calls
 * prepYMMP. prepYMMP asks the server for an interchange version string. When that differs from the
 * saved one, or the app version changed, it downloads the part and make-model lists and saves
 * them; otherwise it reads the saved copies. It then derives the first year, part groups, makes,
 * models and year list, and the static error field carries the outcome to onPostExecute.
 */
package com.dalvilia.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dalvilia.base.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds between onCreate and the start of DownloadTask, as passed to
     * postDelayed.
     */
    private final int TIME_OUT = 750;
    /**
     * Shared between the background prepYMMP call and onPostExecute on the main thread; empty
     * means success. prepYMMP resets it to empty at the start of each connected attempt, so a
     * message from an earlier run does not linger.
     */
    private static String error = "";
    private static final String CONNECTION_ERROR = "There was a problem connecting to the server. Please check your network connection and try again.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The three request URLs are built from the serverUrl string resource and must be set
        // before prepYMMP runs, since it and the download helpers read them from MainActivity.
        MainActivity.serverUrl = getResources().getString(R.string.serverUrl);
        MainActivity.interchangeUrl = MainActivity.serverUrl + "/web/mapRev";
        MainActivity.partUrl = MainActivity.serverUrl + "/web/cpDropDownPartsMobile_Grouped";
        MainActivity.makeModelUrl = MainActivity.serverUrl + "/web/cpMobileModels";
        // One past the current calendar year; it is the newest entry of listOfAllYears and the
        // starting value that findFirstYear lowers.
        MainActivity.lastYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        try {
            // versionName is later compared with the version saved in appSettingsFile to decide
            // whether cached lists must be replaced; if the lookup fails only a debug log is
            // written.
            MainActivity.app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("ver", e.getMessage());
        }

        // The Handler posts to the main thread's looper, so the task is started from the UI thread
        // after TIME_OUT milliseconds while the splash layout stays visible.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                new DownloadTask().execute();
            }
        }, TIME_OUT);
    }

    /**
     * Runs on the DownloadTask background thread and does network and file work; failures inside
     * its try block are reported only through error, not thrown to the caller.
     */
    static void prepYMMP(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which ends up with the same
        // message as a server failure.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni == null) {
            Log.i("conn", "There is no active network");
            error = CONNECTION_ERROR;
        } else {
            Log.i("conn", "There is an active network");
            error = "";
            try {
                HttpClient httpclientGet = new DefaultHttpClient();
                HttpGet httpgetGet = new HttpGet(MainActivity.interchangeUrl);
                HttpResponse responseGet = httpclientGet.execute(httpgetGet);
                HttpEntity resEntityGet = responseGet.getEntity();
                if (resEntityGet != null) {
                    // The whole response body is the interchange version string and is compared
                    // as-is with the saved one, so any change in the text, including whitespace,
                    // counts as a new version.
                    String intVerResponse = EntityUtils.toString(resEntityGet);
                    Log.i("int", intVerResponse);

                    File intFile = con.getFileStreamPath(MainActivity.intVerFile);
                    if (intFile.exists()) {
                        FileInputStream intVerFis = con.openFileInput(MainActivity.intVerFile);
                        ObjectInputStream intVerIn = new ObjectInputStream(intVerFis);
                        // The cast matches the save steps below, which write the version with
                        // writeObject as a String.
                        String curSavedIntVersion = (String) intVerIn.readObject();
                        intVerIn.close();

                        File settingsFile = con.getFileStreamPath(MainActivity.appSettingsFile);
                        if (settingsFile.exists()) {
                            ObjectInputStream appSettingsIn = new ObjectInputStream(con.openFileInput(MainActivity.appSettingsFile));
                            String lastAppVer = (String) appSettingsIn.readObject();
                            appSettingsIn.close();

                            //if version of last time not same as current version, re-download files
                            if (!MainActivity.app_ver.equals(lastAppVer)) {
                                Log.i("int", "app ver changed so re-download files");
                                // Setting the saved version to "0" forces the download branch
                                // below unless the server's version text is itself "0".
                                curSavedIntVersion = "0";

                                //also erase selections
                                Log.i("int", "app ver changed so erase saved parameters");
                                // Writing an empty string to selectionsFile replaces any saved
                                // selections; MODE_PRIVATE truncates the existing file.
                                FileOutputStream fos = con.openFileOutput(MainActivity.selectionsFile, Context.MODE_PRIVATE);
                                ObjectOutputStream oos = new ObjectOutputStream(fos);
                                oos.writeObject("");
                                oos.close();
                            }
                        } else {
                            // A missing settings file is handled like an app version change:
                            // cached lists are refreshed and selections cleared.
                            curSavedIntVersion = "0";

                            //also erase selections
                            FileOutputStream fos = con.openFileOutput(MainActivity.selectionsFile, Context.MODE_PRIVATE);
                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                            oos.writeObject("");
                            oos.close();
                        }

                        //check interchange version
                        if (!curSavedIntVersion.equals(intVerResponse)) {
                            Log.i("int", "interchange version changed, download and save");
                            // downloadParts sets downloadedParts and downloadMakeModels sets
                            // allMakeModel, each also writing its own saved file.
                            downloadParts(con);
                            downloadMakeModels(con);

                            // The version is written only after both downloads, so a failed
                            // download leaves the old one and the next start downloads again.
                            FileOutputStream fos = con.openFileOutput(MainActivity.intVerFile, Context.MODE_PRIVATE);
                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                            oos.writeObject(intVerResponse);
                            oos.close();

                            // Recording app_ver here means later starts refresh again only when
                            // the app version or the server's version text changes.
                            fos = con.openFileOutput(MainActivity.appSettingsFile, Context.MODE_PRIVATE);
                            ObjectOutputStream appSettingsOut = new ObjectOutputStream(fos);
                            appSettingsOut.writeObject(MainActivity.app_ver);
                            appSettingsOut.close();
                        } else {
                            Log.i("int", "interchange version same, load from saved files");
                            // If a saved list file is missing or unreadable, openFileInput or
                            // readObject throws, the catch below reports a connection error and no
                            // lists are built.
                            FileInputStream partsFis = con.openFileInput(MainActivity.partFile);
                            ObjectInputStream partsIn = new ObjectInputStream(partsFis);
                            MainActivity.downloadedParts = (String[]) partsIn.readObject();
                            partsIn.close();

                            Log.i("int", "1 - done loading saved files");

                            ObjectInputStream makeModelsIn = new ObjectInputStream(con.openFileInput(MainActivity.makeModelFile));
                            MainActivity.allMakeModel = (String[]) makeModelsIn.readObject();
                            makeModelsIn.close();

                            Log.i("int", "2 - done loading saved files");
                        }
                    } else {
                        // First run, or the version file is gone: nothing is compared and both
                        // lists are downloaded.
                        Log.i("int", "no interchange version, download and save");
                        downloadParts(con);
                        downloadMakeModels(con);

                        FileOutputStream fos = con.openFileOutput(MainActivity.intVerFile, Context.MODE_PRIVATE);
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(intVerResponse);
                        oos.close();

                        fos = con.openFileOutput(MainActivity.appSettingsFile, Context.MODE_PRIVATE);
                        ObjectOutputStream appSettingsOut = new ObjectOutputStream(fos);
                        appSettingsOut.writeObject(MainActivity.app_ver);
                        appSettingsOut.close();
                    }
                } else {
                    Log.e("load", "Interchange response empty");
                }
            } catch (Exception e) {
                // Any failure in the request, file access or the helpers lands here; returning
                // early skips the list building, so error alone decides what onPostExecute does.
                e.printStackTrace();
                error = CONNECTION_ERROR;
                return;
            }

            // These steps run after every successful connected attempt and need allMakeModel and
            // downloadedParts to be set, from a download or from the saved files.
            findFirstYear(MainActivity.allMakeModel);
            prepParts();
            prepMakeModels();

            // Years are listed newest first, from lastYear down to firstYear inclusive; with
            // lastYear 10 and firstYear 8 the list is "10", "9", "8".
            MainActivity.listOfAllYears = new ArrayList<>();
            for (int i = MainActivity.lastYear; i >= MainActivity.firstYear; i--) {
                MainActivity.listOfAllYears.add(Integer.toString(i));
            }
        }
    }

    /**
     * Fetches the part list, splits it into lines on LF or CRLF, stores the array in
     * downloadedParts and serialises it to partFile. A response without an entity leaves
     * downloadedParts and the file unchanged. Exceptions are logged and rethrown so prepYMMP skips
     * writing the version files.
     */
    private static void downloadParts(Context con) throws Exception {
        try {
            HttpClient httpclientGet = new DefaultHttpClient();
            HttpGet httpgetGet = new HttpGet(MainActivity.partUrl);
            HttpResponse responseGet = httpclientGet.execute(httpgetGet);
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null) {
                MainActivity.downloadedParts = EntityUtils.toString(resEntityGet).split("\\r?\\n");
                FileOutputStream fos = con.openFileOutput(MainActivity.partFile, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(MainActivity.downloadedParts);
                oos.close();
                Log.i("dlParts", "Parts count: " + Integer.toString(MainActivity.downloadedParts.length));
            } else {
                Log.e("load", "Parts list empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds part groups from downloadedParts, where each line is group}part, and a group's lines
     * must be consecutive because a new group starts whenever the first field changes. For lines
     * Brakes}Pad, Brakes}Rotor, Engine}Filter, listOfPartGroups is [Brakes, Engine] and
     * listOfPartsGrouped maps Brakes to [Pad, Rotor] and Engine to [Filter].
     */
    private static void prepParts() {
        String[] lineArr;
        String curGroup = "";
        ArrayList<String> tmpParts = new ArrayList<>();
        HashSet<String> partList = new HashSet<>();

        MainActivity.listOfPartsGrouped = new HashMap<>();
        MainActivity.listOfPartGroups = new ArrayList<>();

        //part loop
        for (String curPart : MainActivity.downloadedParts) {
            lineArr = curPart.split("\\}");
            // The empty-string check makes the first line open a new group, since curGroup starts
            // as "". A line without a } has no second field and throws
            // ArrayIndexOutOfBoundsException.
            if (lineArr[0].equals(curGroup) && !curGroup.equals("")) {
                tmpParts.add(lineArr[1]);
                partList.add(lineArr[1]);
            } else {
                // The finished group's list is stored before a fresh list is started; the last
                // group is stored after the loop because no later line reaches this branch for it.
                if (!curGroup.equals("")) {
                    MainActivity.listOfPartsGrouped.put(curGroup, tmpParts);
                    tmpParts = new ArrayList<String>();
                }
                MainActivity.listOfPartGroups.add(lineArr[0]);
                curGroup = lineArr[0];
                tmpParts.add(lineArr[1]);
                partList.add(lineArr[1]);
            }
        }
        // With an empty downloadedParts this stores an empty list under the key "".
        MainActivity.listOfPartsGrouped.put(curGroup, tmpParts);

        MainActivity.listOfAllParts = new ArrayList<>();
        // The HashSet drops part names repeated across groups, and sorting then gives an
        // alphabetical list holding each distinct name once.
        MainActivity.listOfAllParts.addAll(partList);
        Collections.sort(MainActivity.listOfAllParts);
    }

    /**
     * Takes the smallest start year, the third }-separated field of each make-model line, and
     * stores it in firstYear. It starts from lastYear, so if every line is newer, or the array is
     * empty, firstYear equals lastYear and the year list has one entry. A missing or non-numeric
     * third field throws.
     */
    private static void findFirstYear(String[] makeModelArr) {
        String[] lineArr;
        int lineStartYear;

        int newFirstYear = MainActivity.lastYear;
        //make loop
        for (String curMakeModel : makeModelArr) {
            lineArr = curMakeModel.split("\\}");
            lineStartYear = Integer.parseInt(lineArr[2]);
            if (lineStartYear < newFirstYear) {
                newFirstYear = lineStartYear;
            }
        }
        Log.i("first year: ", "" + newFirstYear);
        MainActivity.firstYear = newFirstYear;
    }

    /**
     * Fetches the make-model list, splits it into lines, transforms each line character by
     * character, then stores the result in allMakeModel and serialises it to makeModelFile. The
     * saved copy is therefore already in the transformed form that findFirstYear and
     * prepMakeModels read.
     */
    private static void downloadMakeModels(Context con) throws Exception {
        try {
            Log.i("YMM", "start download");
            HttpClient httpclientGet = new DefaultHttpClient();
            HttpGet httpgetGet = new HttpGet(MainActivity.makeModelUrl);
            HttpResponse responseGet = httpclientGet.execute(httpgetGet);
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null) {
                //Download file
                String response = EntityUtils.toString(resEntityGet);

                //Create array from downloaded file
                // this is all models
                MainActivity.allMakeModel = response.split("\\r?\\n");

                Log.i("count", Integer.toString(MainActivity.allMakeModel.length));

                // decrypt
                Log.i("dec", "start");
                for (int j = 0; j < MainActivity.allMakeModel.length; j++) {
                    String enc = MainActivity.allMakeModel[j];
                    String dec = "";
                    // The starting shift is the line length mod 13 plus 1, and after each
                    // character it steps through 1 to 13 cyclically; for a line of length 20 it
                    // begins at 8, then 9, up to 13, then back to 1.
                    int shift = enc.length() % 13 + 1;
                    for (int k = 0; k < enc.length(); k++) {
                        char c = enc.charAt(k);
                        // Only printable ASCII 32 to 126 is shifted backwards, wrapping within
                        // those 95 codes, and adding 95 before the modulus keeps the value
                        // non-negative: with shift 8, code 65 becomes (33 - 8 + 95) % 95 + 32 =
                        // 57. Other characters are copied unchanged, but the shift still advances.
                        if (c > 31 && c < 127)
                            dec += (char) ((c - 32 - shift + 95) % 95 + 32);
                        else
                            dec += c;
                        shift = shift % 13 + 1;
                    }
                    MainActivity.allMakeModel[j] = dec;
                }
                Log.i("dec", "end");

                FileOutputStream fos = con.openFileOutput(MainActivity.makeModelFile, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(MainActivity.allMakeModel);
                oos.close();

                Log.i("YMM", "saved file");
                Log.i("YMM", con.getFilesDir().getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds makes and models from allMakeModel, where the first two }-separated fields are make
     * and model and a make's lines must be consecutive. listOfAllMakes and listOfMakes receive the
     * same make names in order of first appearance, listOfModels maps each make to its models, and
     * listOfAllModels holds "make model" for every line, repeats included.
     */
    private static void prepMakeModels() {
        String[] lineArr;
        String curMake = "";
        ArrayList<String> tmpModels = new ArrayList<>();
        MainActivity.listOfAllModels = new ArrayList<>();
        MainActivity.listOfModels = new HashMap<>();
        MainActivity.listOfAllMakes = new ArrayList<>();
        MainActivity.listOfMakes = new ArrayList<>();

        //make-model list by make
        Log.i("YMM", "start by make");
        for (String curMakeModel : MainActivity.allMakeModel) {
            lineArr = curMakeModel.split("\\}");
            if (lineArr[0].equals(curMake) && !curMake.equals("")) {
                tmpModels.add(lineArr[1]);
                MainActivity.listOfAllModels.add(lineArr[0] + " " + lineArr[1]);
            } else {
                if (!curMake.equals("")) {
                    MainActivity.listOfModels.put(curMake, tmpModels);
                    tmpModels = new ArrayList<String>();
                }
                MainActivity.listOfAllMakes.add(lineArr[0]);
                MainActivity.listOfMakes.add(lineArr[0]);
                curMake = lineArr[0];
                tmpModels.add(lineArr[1]);
                MainActivity.listOfAllModels.add(lineArr[0] + " " + lineArr[1]);
            }
        }
        Log.i("YMM", "end by make");
        // Stores the last make's models, which the loop never stores because no later line changes
        // the make.
        MainActivity.listOfModels.put(curMake, tmpModels);
    }

    /**
     * Inner class so onPostExecute can start MainActivity and finish this activity. doInBackground
     * always returns true and the result is unused; success or failure is read from error instead.
     */
    private class DownloadTask extends AsyncTask<Void, String, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // getBaseContext supplies the app's private file storage and the connectivity service
            // that prepYMMP uses.
            prepYMMP(getBaseContext());
            Log.i("prep", "prep YMMP done");
            return true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i("splash", "post execute");

            // A non-empty error means no network was found or the server could not be reached.
            // Every other outcome continues to MainActivity.
            if (error.length() > 0) {
                Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
                // Finishing here closes the splash without opening MainActivity; no retry is
                // scheduled in this class.
                finish();
            } else {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing after starting MainActivity removes the splash from the back stack, so
                // Back does not return to it.
                finish();
            }
        }
    }
}
