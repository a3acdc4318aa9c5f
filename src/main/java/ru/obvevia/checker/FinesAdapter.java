/*
 * Backs a list of unpaid fines. Each row shows a Fine's amount, dates, article code, decree number
 * and division, and wires three kinds of click. The pay icon and the large pay button both build
 * an encoded query string from the fine and open a payment page through an ACTION_VIEW intent.
 * Tapping the article code opens FinesActionDialog. The photo icon opens FinesPicsViewer and is
 * shown only when the fine's division code is in the list passed to the constructor. Every handler
 * finds its Fine through the row position stored as the view's tag. setParentActivity must be
 * called before rows are drawn, because getView and the handlers use parentActivity for strings,
 * activity starts and the fragment manager.
 */
package ru.obvevia.checker;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

// адаптер для списка найденных неоплаченных штрафов
public class FinesAdapter extends BaseAdapter {

    final String DEB_LOG = "DEBUG_APP";

    Context ctx;
    LayoutInflater lInflater;
    /**
     * The caller's list is kept by reference, not copied, so later changes to it are what getCount
     * and getItem see.
     */
    ArrayList<Fine> objects;
    /**
     * Division codes taken from the constructor's JSONArray; getView checks membership with
     * indexOf, a linear scan using equals.
     */
    ArrayList<String> cafapList;
    Activity parentActivity;


    FinesAdapter(Context context, ArrayList<Fine> arrFines, JSONArray cafList) {
        ctx = context;
        objects = arrFines;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // массив кодов подразделений ГИБДД в которых фиксируется постановление через фото и видео
        try {
            cafapList = new ArrayList<String>();
            // A null cafList throws inside the try, the trace is printed, and cafapList stays
            // empty, so no row gets the photo icon.
            if(cafList.length() > 0){

                for (int i = 0; i < cafList.length(); i++) {

                    // optString gives each entry's string form, so numeric codes in the array are
                    // compared as strings against Fine.DivCode.
                    cafapList.add(cafList.optString(i));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The row position doubles as the id; ids are not stable across changes to the list.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the text, tags and visibility of an earlier fine, so every
        // view below is set or reset on both branches instead of only when a condition holds.
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.fines_result_item, parent, false);
        }

        final Fine p = getFine(position);

        // клик по тексту
        TextView koapCode = ((TextView) view.findViewById(R.id.cKoAPcode));


        ((TextView) view.findViewById(R.id.cSumma)).setText(p.Summa+" " +parentActivity.getString(R.string.currencyUnits));
        ((TextView) view.findViewById(R.id.cDateDecis)).setText(p.DateDecis);
        ((TextView) view.findViewById(R.id.cKoAPcode)).setText(p.KoAPcode);
        ((TextView) view.findViewById(R.id.cNumPost)).setText(p.NumPost);
        ((TextView) view.findViewById(R.id.cDivision)).setText(p.Division);

        // кнока оплаты в строке списка
        ImageButton payButton = (ImageButton) view.findViewById(R.id.payImageButton);
        payButton.setOnClickListener(payButtonOnClick);
        // The boxed position is stored as the tag; the handlers cast it back to Integer at click
        // time to find the fine.
        payButton.setTag(position);

        // иконка совершения в регионе, для которого есть фото-видео фиксация нарушений
        ImageButton picsButton = (ImageButton) view.findViewById(R.id.picsImageButton);
        // проверяем по коду подразделения ГИБДД
        if(cafapList.indexOf(p.DivCode) > -1){
            picsButton.setVisibility(View.VISIBLE);
            picsButton.setOnClickListener(picsButtonOnClick);
            picsButton.setTag(position);
        } else {
            picsButton.setVisibility(View.INVISIBLE);
        }

        // кнока оплаты под строкой списка
        Button payButtonBig = (Button) view.findViewById(R.id.buttonPayOnline);
        payButtonBig.setOnClickListener(payButtonOnClick);
        payButtonBig.setTag(position);

        // обработчик нажатия на код КоАП
        koapCode.setOnClickListener(koapTextViewClick);
        koapCode.setTag(position);

        // штрафы со скидкой
        if(p.Discounted){
            // Discounted rows swap both the image and the background drawable. They also append
            // the end date of the discount, converted by Settings.dateTransform from DATE_UNIX to
            // DATE_VIEW, after DatePost.
            payButton.setImageResource(R.drawable.cards50);
            payButton.setBackgroundResource(R.drawable.cards50);
            String dateDiscount = Settings.dateTransform(p.DateDiscount, Settings.DATE_UNIX, Settings.DATE_VIEW);
            payButtonBig.setText(R.string.finesPayButtonText50);
            ((TextView) view.findViewById(R.id.cDatePost)).setText(p.DatePost + "\n(до "+dateDiscount+" -50%)");
        }
        // стандартные штрафы
        else {
            payButton.setImageResource(R.drawable.cards);
            payButton.setBackgroundResource(R.drawable.cards);
            payButtonBig.setText(R.string.finesPayButtonText);
            ((TextView) view.findViewById(R.id.cDatePost)).setText(p.DatePost);
        }

        return view;
    }

    /*
     * Обработчик на нажатие кнопки 'оплатить'
     */

    View.OnClickListener payButtonOnClick = new View.OnClickListener() {
        // One listener instance serves every row, so these fields are overwritten on each click
        // rather than kept per fine.
        private Intent i;
        private String params="", paySumma;
        private String subParams="";

        @Override
        public void onClick(View view) {
            // по полученному коду в объект
            Fine fine = getFine((Integer) view.getTag());

            StringBuilder stringBuilder = new StringBuilder();
            // The parameter order matches the query string built in FinesActionDialog. A null
            // field makes encode throw; the catch logs it, and whatever was appended before the
            // failure is still sent.
            try {
                stringBuilder
                        .append("&postdate=")
                        .append(URLEncoder.encode(fine.DatePost, "UTF-8"))
                        .append("&postnum=")
                        .append(URLEncoder.encode(fine.NumPost, "UTF-8"))
                        .append("&postsum=")
                        .append(URLEncoder.encode(fine.Summa, "UTF-8"))
                        .append("&divid=")
                        .append(URLEncoder.encode(fine.DivCode, "UTF-8"))
                        .append("&uin=")
                        .append(URLEncoder.encode(fine.SupplierBillID, "UTF-8"))
                        .append("&reg=")
                        .append(URLEncoder.encode(fine.stsnum, "UTF-8"));

                // проверка шрафа на скидку
                if(fine.Discounted){
                    // Discounted fines add discount=1 and the encoded discount date after the six
                    // base parameters.
                    stringBuilder
                            .append("&discount=")
                            .append("1")
                            .append("&discountdate=")
                            .append(URLEncoder.encode(fine.DateDiscount, "UTF-8"));
                }
                Log.d(DEB_LOG, stringBuilder.toString());

            } catch (Exception e) {
                Log.e(DEB_LOG, e.getMessage());
            }

            params = stringBuilder.toString();

            // идентификатор приложения
            subParams = "&app_id=APP_ID_PLACEHOLDER";

            i = new Intent(Intent.ACTION_VIEW);
            // Every piece of params and subParams starts with an ampersand, so they join directly
            // after the fixed, already-encoded url_action parameter.
            i.setData(Uri.parse("https://payments.example/svc/v40/payonline.php?url_action=http%3A%2F%2Fapp.example%2F"+params+subParams));

            parentActivity.startActivity(i);
        }
    };

    /*
     * Обработчик на нажатие на сиволы КоАП
     */
    View.OnClickListener koapTextViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // создаем диалог
            FinesActionDialog finesActionDialog = new FinesActionDialog();
            // устанавливаем параметры
            Fine fine = getFine((Integer) view.getTag());

            // These keys must match the names FinesActionDialog reads from getArguments, such as
            // postdate and KoAPcode; a key it does not find yields null there.
            Bundle b = new Bundle();
            b.putString("regnum", fine.regnum);
            b.putString("regreg", fine.regreg);
            b.putString("stsnum", fine.stsnum);
            b.putString("KoAPcode", fine.KoAPcode);
            b.putString("KoAPtext", fine.KoAPtext);
            b.putString("postdate", fine.DatePost);
            b.putString("postnum", fine.NumPost);
            b.putString("postsum", fine.Summa);
            b.putString("divid", fine.DivCode);
            b.putString("uin", fine.SupplierBillID);
            b.putString("stsnum", fine.stsnum);
            if(fine.Discounted){
                b.putString("discount", "1");
                b.putString("discountdate", fine.DateDiscount);
            }

            finesActionDialog.setArguments(b);

            FragmentManager fragmentManager = parentActivity.getFragmentManager();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = fragmentManager.beginTransaction();
            // Removing any earlier fragment tagged fine_dialog in the same transaction keeps at
            // most one such dialog attached; show() then adds the new one and commits the
            // transaction.
            FinesActionDialog finePrev = (FinesActionDialog) fragmentManager.findFragmentByTag("fine_dialog");
            if (finePrev != null)
                fragmentTransaction.remove(finePrev);

            finesActionDialog.show(fragmentTransaction, "fine_dialog");

        }
    };

    /*
     * Обработчик на нажатие кнопки просмотра фото нарушения
     */
    View.OnClickListener picsButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // создаем диалог
            FinesPicsViewer finesPicsDialog = new FinesPicsViewer();
            // устанавливаем параметры
            Fine fine = getFine((Integer) view.getTag());

            Bundle b = new Bundle();
            b.putString("regnum", fine.regnum);
            b.putString("regreg", fine.regreg);
            b.putString("postnum", fine.NumPost);
            b.putString("divid", fine.DivCode);

            finesPicsDialog.setArguments(b);

            FragmentManager fragmentManager = parentActivity.getFragmentManager();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = fragmentManager.beginTransaction();
            // Same pattern as the article dialog, under the tag list_pics, so repeated taps
            // replace the viewer rather than stacking copies.
            FinesPicsViewer picsPrev = (FinesPicsViewer) fragmentManager.findFragmentByTag("list_pics");
            if (picsPrev != null)
                fragmentTransaction.remove(picsPrev);

            finesPicsDialog.show(fragmentTransaction, "list_pics");

        }
    };

    // штраф по позиции
    Fine getFine(int position) {
        // An out-of-range position throws from ArrayList.get; the cast assumes the list holds only
        // Fine objects.
        return ((Fine) getItem(position));
    }

    // основная активность
    public void setParentActivity(Activity activity) {
        this.parentActivity = activity;
    }

}
