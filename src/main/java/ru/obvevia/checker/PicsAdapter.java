package ru.obvevia.checker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows FinePicture images in a list. Touching an image reveals its download button, which saves
 * the file and optionally opens it.
 */
public class PicsAdapter extends BaseAdapter{
    Context context;
    LayoutInflater lInflater;
    ArrayList<FinePicture> objects;
    int resourceID;
    /**
     * Must be set through setParentActivity before getView runs; Toasts, saving and opening the
     * viewer all use it.
     */
    Activity parentActivity;
    // ширина изображений
    int maxWidth;
    // тэг для показа в логе сообщений
    private static final String LOG_TAG = "DEBUG";

    /**
     * objects is kept by reference, so changes to the caller's list show after
     * notifyDataSetChanged. p_maxWidth goes to every getBitmap call.
     */
    PicsAdapter(Context context, int p_resourceID, ArrayList<FinePicture> objects, int p_maxWidth) {
    	this.context = context;
    	this.objects = objects;
    	this.resourceID = p_resourceID;
    	this.maxWidth = p_maxWidth;
    	lInflater = (LayoutInflater) context
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	
	// т.к. у нас картинки храним в классе, то наверное проще зашить в сам класс и методы для работы с bitmap
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows keep their previous listeners until overwritten below; the picture and
		// the download button are reset first.
		if (view == null) {
			view = lInflater.inflate(R.layout.list_pics_item, parent, false);
		}
		// достаем объект, работу с картинкой ведем уже из класса объекта
		FinePicture p = getPicture(position);
		
	    // находим ImageView и кнопку скачивания
		ImageView pic = (ImageView) view.findViewById(R.id.picView);
	    ImageButton ibDownload = (ImageButton) view.findViewById(R.id.ibDownload);
	    ibDownload.setVisibility(View.INVISIBLE);
	    pic.setImageDrawable(null);
	    
	    // есть ли данные в объекте
	    if (p != null) {
		    // формируем Bitmap для отображения
	    	// без доп. телодвижений приложения падают, т.к. суммарно данные большие, если
	    	// ловить исключения, то можно хоть как-то жить
	    	try {
				// по нажатию показываем кнопку скачивания
				pic.setOnTouchListener(imageViewOnClick);
				// запишем в тэг номер
				pic.setTag(Integer.valueOf(position));
				// обработчик нажатия на кнопку скачивания
				ibDownload.setOnTouchListener(ibDownloadOnClick);
				// запишем в тэг скачивающей кнопки номер
				ibDownload.setTag(Integer.valueOf(position));
				pic.setImageBitmap (p.getBitmap(this.maxWidth));
			} catch (OutOfMemoryError e) {
				Toast.makeText(parentActivity, "\u041a\u0430\u0440\u0442\u0438\u043d\u043a\u0430 \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u0430 \u0438\u0437-\u0437\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043a\u0430 \u043f\u0430\u043c\u044f\u0442\u0438", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(parentActivity, "\u041a\u0430\u0440\u0442\u0438\u043d\u043a\u0430 \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u0430 \u0438\u0437-\u0437\u0430 \u043e\u0448\u0438\u0431\u043a\u0438 " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
	    } else {
	    	Log.d(LOG_TAG, "\u0412 PicAdapter \u043f\u0435\u0440\u0435\u0434\u0430\u043d \u043f\u0443\u0441\u0442\u043e\u0439 \u043e\u0431\u044a\u0435\u043a\u0442");
	    	
	    }
				
	    
		
		return view;
	}
	  // по нажатию на картинку показываем кнопку сохранения
	   View.OnTouchListener imageViewOnClick = new View.OnTouchListener() {
	     	    @Override
	     	    public boolean onTouch(View v, MotionEvent event) {
	     	    	// получим кнопку сохранить файл
	     	    	View pic = (View) v.getParent();
	     	    	ImageButton ibDwnl = (ImageButton) pic.findViewById(R.id.ibDownload);
	     	    	ibDwnl.setVisibility(View.VISIBLE);
	     	    	
	     	      return false;
	     	    }
	     	};
	     	
			  // сохраняем картинку в файл
	     	   View.OnTouchListener ibDownloadOnClick = new View.OnTouchListener() {
	     	    @Override
	     	    public boolean onTouch(View v, MotionEvent event) {
	     	    	// One tap brings down, move and up events: the picture is saved on the up alone.
	     	    	if (event.getAction() != MotionEvent.ACTION_UP) return false;
	     	    	// The tag set in getView; one shared listener serves every row.
	     	    	int position = (Integer) v.getTag();
	     	    	
	     	      FinePicture p = getPicture(position);
	     	      // A null file means nothing was saved, and no viewer is opened.
	     	      File file = p.saveToFile(parentActivity);

	     	      // проверим, сохранилось ли изображение в отдельном файле и надо ли было открыть
		     	  SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(parentActivity);
		     	  // Opening the saved image is on by default when the preference was never set.
		     	  boolean viewSavedImage = pref.getBoolean("viewsafedimage", true);

	     	      
	     	      if (viewSavedImage && file != null) {
	     	      
			     	  // вызываем системный просмотрщик для сохраненной картинки
			     	  Intent intent = new Intent();
			     	  intent.setAction(android.content.Intent.ACTION_VIEW);
			     	  intent.setDataAndType(Uri.fromFile(file.getAbsoluteFile()), "image/*");
			     	  parentActivity.startActivity(intent);
	     	      }
	     	      
	     	      // после сохранения скрываем кнопку скачивания
	     	      v.setVisibility(View.INVISIBLE);  	      
	     	      
	     	      // Returning false passes the event on to the button's own touch handling.
	     	      return false;
	     	    }
	     	};
	     	

	// возвращаем объект по номеру из массива
	FinePicture getPicture (int position) {
		return ((FinePicture) getItem(position));
	}

	public void setParentActivity(Activity p_parent) {
		this.parentActivity = p_parent;
	}

}
