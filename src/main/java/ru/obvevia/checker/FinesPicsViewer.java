/*
 * Shows a dialog listing the pictures for one record, keyed by the postnum, regnum plus regreg and
 * divid arguments. onCreateView finds the views and calls getPicturies, which either parses a JSON
 * cache file named after postNum on a background AsyncTask or sends a request to the server
 * through AQuery. Both paths leave the parsed answer in the shared json field, and showListView
 * turns its "photos" array into FinePicture items for a PicsAdapter. A good server reply is
 * written to the cache first, and a cache that fails to load falls back to the server.
 */
package ru.obvevia.checker;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinesPicsViewer extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String LOG_TAG = "DEBUG";
    private View dialogView;
    private Activity context;
    private String postNum=null, regNum=null, divId=null;
    private AQuery aq;
    private ListView lvPicturies;
    private ProgressBar progressLoadPics;
    private TextView tvLoadError;
    private PicsAdapter picsAdapter=null;
    private JSONArray pics=null;
    /**
     * Set to null at the start of each load. The server callback or PicCacheLoader.doInBackground
     * fills it, and showListView reads it once that load has finished.
     */
    private JSONObject json=null;
    /**
     * The cache path is the app cache directory, then "/", postNum and this extension, so postNum
     * "18810" gives "<cacheDir>/18810.json"; regNum and divId are not part of the key.
     */
    private final static String CACHE_FILE_EXT=".json"; // расширение имени файла кеша картинок

    /**
     * Reads the three identifiers that getPicturies and getPicsFromServer use later, so they must
     * be set before onCreateView starts a load.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.list_pics);
        context=getActivity();
        dialog.setTitle(R.string.finesPicsTitle);

        aq = new AQuery(context);
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.list_pics, null);

        // Each argument must be present, since trim() is called on the returned string.
        postNum=getArguments().getString("postnum").trim();
        // Only the regnum part is trimmed before regreg is appended, so "A123BC " plus "77" gives
        // "A123BC77".
        regNum=getArguments().getString("regnum").trim()+getArguments().getString("regreg");
        divId=getArguments().getString("divid").trim();

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views stored here are the ones every later callback updates, so they must be
        // assigned before getPicturies runs.
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_pics, null);
        tvLoadError=(TextView)view.findViewById(R.id.tvLoadError);
        progressLoadPics=(ProgressBar)view.findViewById(R.id.progressLoadPics);
        lvPicturies=(ListView) view.findViewById(R.id.lvPicturies);
        // This text stays visible as the loading label until a load ends and hides it or replaces
        // it with an error.
        tvLoadError.setText(R.string.finesPicsLoading);

        getPicturies();
        return view;
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(LOG_TAG, "Dialog: onDismiss");
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(LOG_TAG, "Dialog: onCancel");
    }

    // получили ссылку на активити
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context=activity;
        Log.d(LOG_TAG, "Вызван метод Dialog.onAttach.");

    }

    public void onClick(DialogInterface dialogInterface, int i) {

    }

    // Сохранение как файл
    public Boolean saveStringToFile(String filePath, String FileContent){
        Boolean res=true;
        File file = new File(filePath);
        try {
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();

            // createNewFile does nothing for an existing file, and opening the FileOutputStream
            // below then truncates it.
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            myOutWriter.write(FileContent);


            myOutWriter.close();

            fOut.close();
        } catch (IOException e) { res=false; Log.d(LOG_TAG, "Ошибка записи в файл Path " + filePath + ", " + e.toString()); }
        return res;
    }



    // берем фоты или из кеша или с сервера
    private void getPicturies(){
        String fileName=postNum+CACHE_FILE_EXT;
        // This local flag is always true, so the choice depends only on whether the cache file
        // exists.
        Boolean USE_CACHE=true;

        String fullPath=context.getCacheDir().getAbsolutePath()+"/"+fileName;
        File cacheFile=new File(fullPath);
        json=null;

        if (USE_CACHE && cacheFile.exists() && cacheFile.isFile()){
            Log.d(LOG_TAG, "Попытка получения картинок из кеша " + fullPath);
            // Runs asynchronously, and onPostExecute decides whether to show the list or go to the
            // server.
            new PicCacheLoader().execute(fullPath);
        }else{
            getPicsFromServer(); // запрашиваем с сервера
        }

    }

    public void getPicsFromServer(){

        // Sent as the post, regnum and divid request parameters.
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("post",postNum);
        params.put("regnum",regNum);
        params.put("divid",divId);
        json=null;
        Log.d(LOG_TAG, "Запрос картинок с сервера.");

        aq.ajax("https://www.gibdd.ru/proxy/check/fines/2.0/pics.php", params, JSONObject.class, new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject jsonResponse, AjaxStatus status) {
                // Only a 200 reply whose "code" is "OK" is cached and shown. Any other reply, a
                // non-200 status or a null body shows the load error.
                if(status.getCode() != 200){// статус не ОК
                    Log.d(LOG_TAG, "Ошибка сервера. Статус не 200 ОК!");
                    tvLoadError.setText(R.string.finesPicsLoadError);
                    progressLoadPics.setVisibility(View.INVISIBLE);
                }else{ // статус 200 ОК
                    if (jsonResponse != null) {
                        if (jsonResponse.optString("code").equals("OK")){
                            Log.d(LOG_TAG, "Картинки загружены");
                            json=jsonResponse;
                            // The cache is written before showListView adds the "id" keys, so the
                            // file holds the photos exactly as received.
                            putPicsToCacheFile(); // записали в кеш
                            showListView();

                        }
                        else {
                            tvLoadError.setText(R.string.finesPicsLoadError);
                            tvLoadError.setVisibility(View.VISIBLE);
                            progressLoadPics.setVisibility(View.INVISIBLE);
                            Log.d(LOG_TAG, "Сервер ГИБДД не вернул картинки.");
                        }
                    }else {
                        Log.d(LOG_TAG, "Неверный объект: "+jsonResponse);
                        tvLoadError.setText(R.string.finesPicsLoadError);
                        progressLoadPics.setVisibility(View.INVISIBLE);

                    }
                }

            }
        });
    }

    /**
     * Builds the same path as getPicturies, so the two must stay in step or a saved cache would
     * never be found. A failed write is only logged, and the list is still shown.
     */
    private void putPicsToCacheFile(){

        String fileName=postNum+CACHE_FILE_EXT;
        String fullPath=context.getCacheDir().getAbsolutePath()+"/"+fileName;

        if (saveStringToFile(fullPath, json.toString())){
            Log.d(LOG_TAG, "Кеш записан в "+fullPath);
        }
        else{
            Log.d(LOG_TAG, "Произошла ошибка сохранения кеша в файл.");

        }
    }
    // шаманим с списком
    private void showListView(){
        // Заполняем список контекстом и картинками
        ArrayList<FinePicture> finePictures=new ArrayList<FinePicture>();

        // Both callers come here only once an answer is in json, so the null branch is not taken.
        if (json==null){
            Log.d(LOG_TAG, "Данных для отображения в файле кеша не найдено.");
            tvLoadError.setText(R.string.finesPicsParseError);
            tvLoadError.setVisibility(View.VISIBLE);
        }else{
            // Each non-null object in this array becomes one list row, and entries that are not
            // objects are skipped.
            pics = json.optJSONArray("photos");

            finePictures.clear();
            for (int i = 0; i < pics.length(); i++) {
                JSONObject pic=pics.optJSONObject(i);
                if (pic != null) {
                    try {
                        // The id uses the array index, including skipped entries, so regNum
                        // "A123BC77", postNum "18810" and i = 2 give "A123BC77_18810_2". It is
                        // added to the object inside json.
                        pic.put("id",regNum+"_"+postNum+"_"+i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(LOG_TAG, e.getMessage());
                    }

                    // optJSONObject returns the same object that received the id above.
                    finePictures.add(new FinePicture(pics.optJSONObject(i)));
                }

            }

            // The width comes from the last layout pass of the list and is handed to the adapter
            // as the largest picture width.
            int maxPicsWidth=lvPicturies.getWidth();
            picsAdapter = new PicsAdapter(context, R.layout.list_pics_item, finePictures, maxPicsWidth);
            picsAdapter.setParentActivity(context);
            lvPicturies.setVisibility(View.VISIBLE);
            lvPicturies.setAdapter(picsAdapter);

            picsAdapter.notifyDataSetChanged();
            // Hides the loading label once the adapter is attached.
            tvLoadError.setVisibility(View.INVISIBLE); // убрали надпись "загрузка"
            progressLoadPics.setVisibility(View.INVISIBLE);
        }

    }

    //----- внутренние классы -----
    // чтение фоток из кеша (файл)
    class PicCacheLoader extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar and the loading label while the file is read.
            progressLoadPics.setVisibility(View.VISIBLE);
            tvLoadError.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... fullPath) {
            Boolean ret=false;

            try{
                FileInputStream inFile =new FileInputStream(fullPath[0]);
                byte[] bytes = new byte[inFile.available()];
                inFile.read(bytes);
                inFile.close();
                // Decodes with the platform default charset, which matches what saveStringToFile
                // writes.
                String text = new String(bytes);


                // json is only assigned after parsing succeeds, so a parse error leaves the null
                // set by getPicturies.
                json=new JSONObject(text);

                // Success is reported only after this half-second pause.
                Thread.sleep(500); // искусственная задержка
                Log.d(LOG_TAG, "Картинки получены из кеша");
                ret= true;
            }catch (JSONException e){
                Log.d(LOG_TAG, e.getMessage());

            }
            catch(IOException ex){
                System.out.println(ex.getMessage());
            }
            catch(Exception ex){
                System.out.println(ex.getMessage());
            }



            return ret;

        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A cache that can't be read or parsed is fetched anew from the server.
            if (!result) { getPicsFromServer(); return; }
            // Both indicators are hidden here, and showListView then fills the list from the json
            // that doInBackground parsed.
            progressLoadPics.setVisibility(View.INVISIBLE);
            tvLoadError.setVisibility(View.INVISIBLE);
            showListView(); // отобразили списочек
        }

    }

}
