/*
 * Runs an offline ordering screen that walks from clients to their delivery addresses, then to the
 * orders for one address, then to the product catalogue of one order, with all data kept in a
 * local SQLite database. The string field mode picks which list setView draws; item clicks, the
 * back key and the search box change mode and the Current* fields, then call setView again.
 * Products() selects joined price, promotion and discount columns in a fixed order, and price()
 * turns each row into a final price. GetHTTPTask downloads reference tables in increments and
 * uploads ready orders, SendMailTask mails a confirmation code, and DBHelper owns the schema.
 */
package ru.quademex.himbyttorg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are the only record of what is on screen. Handlers set mode and the Current* values
 * and then call setView, so a new screen needs a branch in setView, in the list click handler and
 * in onKeyDown's back handling.
 */
public class MainActivity extends Activity {
    /**
     * Opened once in onCreate and used by every query on the UI thread. The download task opens
     * its own helper on the same database file and does not use this handle.
     */
    SQLiteDatabase db;
    DBHelper dbHelper;
    /**
     * One of "Clients", "Addres", "Orders" or "Order". The spelling "Addres" must match in
     * setView, onKeyDown, the click handler and the search watcher.
     */
    String mode = "";//режим работы
    /**
     * When false and the order already has lines, order() checks the ordered-only toggle so the
     * order opens showing its lines. orderList resets it to false; productListChange and an empty
     * order set it to true.
     */
    Boolean editOrder = false;//В каком режиме открыть заказ (true - редактировать, false - смотреть/отправить)
    String clientID = "";
    String CurrentClient =  "";      //текущий контрагент
    /**
     * Fallback discount percent used by price() when no producer discount row applies.
     * setCurrentDiscount loads it from the clients table for CurrentClient.
     */
    float CurrentDiscount = 0;    //текущий % скидки
    /**
     * Fallback surcharge percent. price() applies it after the discount, as a factor of (100 +
     * delivery) / 100.
     */
    float CurrentDelivery = 0; //текущий % наценки
    float CurrentPrice; //цена выбранного продукта
    /**
     * Total of the current order: the sum of ordersd.price, which holds line totals, not unit
     * prices. order() recomputes it.
     */
    float CurrentSumm; //Сумма заказа
    int CurrentCnt; //количество в заказе выбранного продукта
    String CurrentAddress = "";      //текущий адрес доставки
    /**
     * Only one earlier group is remembered. Going up twice from a third-level group skips the
     * middle level and returns to the root (see prewFolderClick).
     */
    String PreviousProductGroup = ""; //предыдущий каталог
    String CurrentProductGroup = ""; //текущий каталог
    String PreviousProductGroupName = ""; //Наименование предыдущего каталога
    String CurrentProductGroupName  = ""; //Наименование текущего каталога
    String selectedProductID = ""; //Выбранный продукт
    String selectedProductName = ""; //Название выбранного продукта
    /**
     * 0 means "new order". order(0) inserts a header row and replaces this with the new id.
     */
    Integer CurrentOrder = 0;        //текущий  заказ
    /**
     * Backs whichever adapter is currently set on listView1. The click handler casts
     * data.get(position) to the type of the current mode, so this list and the adapter must always
     * be replaced together.
     */
    ArrayList data;//Массив для блоков данных в форме
    /**
     * Kept so the quantity-entry handler can call notifyDataSetChanged after it writes a new cnt
     * into the tapped item.
     */
    ProductAdapter PA;
    /**
     * The row object the user tapped in Order mode. The quantity handler updates its cnt in place,
     * and the adapter redraws that row from it.
     */
    ProductItem currentProductItem;
    GetHTTPTask LoadTask;
    SendMailTask MailTask;
    String globalID;
    /**
     * Debounce timer for search in Order mode. It is replaced on every keystroke so that only the
     * last change within 500 ms reloads the catalogue.
     */
    private Timer mTimer;
    private SearchTimerTask mSearchTimerTask;
    /**
     * The loop leaves the previous values in place when the client has no row, so an unknown id
     * keeps the last client's percentages. Needs db to be open and CurrentClient to be set, which
     * is why onCreate calls it only after both.
     */
    public void  setCurrentDiscount(){
        Cursor get =db.rawQuery("select discount,delivery from clients where _id=?",  new String[]{CurrentClient});
        while (get.moveToNext()) {
            CurrentDiscount=get.getFloat(0);
            CurrentDelivery=get.getFloat(1);
        }
        get.close();
    }
    /**
     * Opens the context menu built in onCreateContextMenu for the button registered in onCreate.
     * Its items are handled in onContextItemSelected.
     */
    public void menuClick(View view){
        openContextMenu(view);
    }
    /**
     * First step of registration. It requires a non-empty organisation name and email, saves the
     * email as "pre-email", shows the code field and starts SendMailTask, which reads that
     * preference as its recipient.
     */
    public void sendConfirmCode(View v){

        if(((TextView) findViewById(R.id.orgName)).getText().toString().trim().isEmpty()) {
            Toast toast = Toast.makeText(getApplicationContext(),"Введите название Вашей организации.",
                    Toast.LENGTH_LONG);toast.show();
            return;
        }

    String email=((TextView) findViewById(R.id.email)).getText().toString().trim();
        if(email.isEmpty()) {
            Toast toast = Toast.makeText(getApplicationContext(),"Введите Ваш e-mail.",
                    Toast.LENGTH_LONG);toast.show();
            return;
        }else {
            // Saved as "pre-email", not "email", because onCreate treats a non-empty "email" as a
            // finished registration. saveClientID promotes this value only after the code matches.
            SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
            ed.putString("pre-email", email);
            ed.commit();
        }
        ((LinearLayout) findViewById(R.id.confirmLayOut)).setVisibility(View.VISIBLE);
        // Reuses a task handed over through the configuration-change mechanism if there is one.
        // Otherwise a fresh task is built, because an AsyncTask instance can run only once.
        MailTask = (SendMailTask) getLastNonConfigurationInstance();
        if (MailTask != null) {
            if (MailTask.getStatus() == AsyncTask.Status.RUNNING) {
                MailTask.link(this);//взять работающий поток
            } else {
                MailTask.link(this);
                MailTask.execute("");
            }
        } else {
            MailTask = new SendMailTask();
            MailTask.link(this);
            MailTask.execute("");
        }
    }

    /**
     * Second step of registration. It compares the typed code with the "confirmCode" that
     * SendMailTask saved, then stores the organisation name and the pending email as the confirmed
     * identity and starts the first download.
     */
    public void saveClientID(View v){
        SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
        String confirmCode =savedPreferences.getString("confirmCode", "");
        String email =savedPreferences.getString("pre-email", "");
        // With no code ever generated, the method does nothing, so an empty stored code can never
        // match empty input.
        if (confirmCode.isEmpty() ) return;
        TextView CC =(TextView) findViewById(R.id.confirmCode);
        //Код из письма, либо служебный код (на старых версиях Android или для отдельных адресов)
        if (!confirmCode.equals(CC.getText().toString().trim()) && (!(CC.getText().toString().equals("<MASTER_CODE>"))|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (!(CC.getText().toString().equals("<MASTER_CODE>")) || !(email.equals("tester1@mail.example"))) && (!(CC.getText().toString().equals("<MASTER_CODE>")) || !(email.equals("tester2@mail.example")))) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Неверный код подтверждения.", Toast.LENGTH_LONG);
            toast.show();
            return;
        }else {
            // The organisation name is saved because the download task inserts it as the fallback
            // client when the server returns no clients.
            String orgName =((TextView) findViewById(R.id.orgName)).getText().toString().trim();
            SharedPreferences.Editor ed = savedPreferences.edit();
            ed.putString("orgName", orgName);
            ed.putString("email", email);

            // commit writes synchronously, so the non-empty "email" is on disk before
            // startDownLoad runs. doInBackground refuses to run without it.
            ed.commit();
            ((LinearLayout) findViewById(R.id.userDetails)).setVisibility(View.GONE);
            ((ListView) findViewById(R.id.listView1)).requestLayout();
            startDownLoad();
        }

    }
    /**
     * Shows or hides the notes panel from the toggle's checked state. No other state changes.
     */
    public void  showPrim(View v){
        LinearLayout PrimLL =(LinearLayout) findViewById(R.id.primLL);
        if (((ToggleButton) findViewById(R.id.toggleButton3)).isChecked()) {
            PrimLL.setVisibility(View.VISIBLE);
        }
        else{
            PrimLL.setVisibility(View.GONE);
        }
    }
    /**
     * Returns to the order list of the current address. setView redraws the list, so sums and
     * statuses edited inside the order are shown fresh.
     */
    public void  closeOrder(View v){
        mode="Orders";
        setView();
    }
    /**
     * Switches only between status 3 (postponed) and 0 (ready). Sending selects status 0 only, so
     * a postponed order stays on the device. Does nothing while no order is open.
     */
    public void  changeOrderStatus(View v) {
        if (CurrentOrder>0) {

            ToggleButton statusButton = (ToggleButton) findViewById(R.id.toggleButton2);
        ContentValues cv = new ContentValues();
        if (statusButton.isChecked())
            cv.put("status", "3");//3-Отложен
        else
            cv.put("status", "0");//0-Готов к отправке
        db.update("ordersh", cv, "_id=?", new String[]{Integer.toString(CurrentOrder)});
        }
    }
    public void   prewFolderClick(View v) {
        // One step up the two-level group history. Example: at root→A→B, Current=B and Previous=A;
        // one call gives Current=A and Previous=""; the next call reaches the root because
        // Previous is empty.
        if (!PreviousProductGroup.isEmpty()) {
            CurrentProductGroupName = PreviousProductGroupName;
            PreviousProductGroupName = "";
            CurrentProductGroup = PreviousProductGroup;
            PreviousProductGroup = "";
        } else {
            CurrentProductGroup = "";
            CurrentProductGroupName = "";
        }
        productList();

    }
    /**
     * Marks the order as being edited and redraws the catalogue. The ordered-only toggle itself is
     * not changed here.
     */
    public void   productListChange(View v){
        editOrder = true;
        productList();
    }
    /**
     * Zero is shown as an empty string, so products not in the order have a blank quantity cell
     * and the quantity field opens empty.
     */
    public  String inttostr(int i){
        if (i==0) return ""; else return Integer.toString(i);
    }

    /**
     * Swaps the list for the single-product editor. It reloads the product through Products() so
     * the price and the ordered quantity reflect the current order, then fills every detail field.
     */
    public void   selectProduct(){
        ((LinearLayout) findViewById(R.id.fnamell)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.lvll)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.selName)).setText(selectedProductName);
        // Filtered by id with All=false, so a product with zero stock still opens. get(0) needs
        // the product to have a stocks row, because Products() inner-joins stocks.
        ProductItem pitem = (ProductItem) Products("products._id=?",selectedProductID,"%%",false).get(0);
        CurrentCnt=pitem.cnt;
        // CurrentPrice is what the quantity watcher and the Enter handler multiply. It must be set
        // before the field text changes below fire the watcher.
        CurrentPrice=pitem.price;
        EditText selCnt =((EditText) findViewById(R.id.selCnt));
        selCnt.setText(inttostr(pitem.cnt));
        ((TextView) findViewById(R.id.selPrice)).setText(new DecimalFormat("###,##0.00").format(pitem.price));
        // Initial line sum for the existing quantity, for example 12.50 × 4 = 50.00. The watcher
        // recomputes it on each edit.
        double summ=pitem.price*CurrentCnt;
        String s2= new DecimalFormat("###,##0.00").format(summ);
        ((TextView) findViewById(R.id.selSumm)).setText("Сумма: "+s2);
        ((TextView) findViewById(R.id.selCode)).setText(pitem.code);
        ((TextView) findViewById(R.id.selStock)).setText("Остаток: "+pitem.stock);
        ((TextView) findViewById(R.id.selProd)).setText(pitem.producer);
        ((TextView) findViewById(R.id.selPack)).setText(pitem.pack+" шт/кор.");
        ((TextView) findViewById(R.id.actionText)).setText(pitem.actionText);

        ((LinearLayout) findViewById(R.id.selectedLL)).setVisibility(View.VISIBLE);
        // Focusing and selecting the whole text means the first digit typed replaces the old
        // quantity instead of being appended to it.
        selCnt.requestFocus();
        selCnt.setSelection(0,selCnt.getText().length());
    }
    /**
     * Back or Escape moves up one navigation level. Every handled case returns true so the
     * activity is not closed; other keys return false for default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_ESCAPE){
            if (mode.equals("Addres")){
                mode="Clients";
                setView();
                return true;
            }
            // From the order list, back goes straight to the client list and skips the address
            // list.
            if  (mode.equals("Orders")){
               mode="Clients";
               setView();
               return true;
            }
           if (mode.equals("Order"))
           {
               // Inside an order, back first clears a non-empty search, then climbs one group
               // level, and only at the root leaves for the order list. Clearing the text fires
               // the search watcher, which reloads the catalogue after its debounce.
               EditText findText = (EditText) findViewById(R.id.searchText);
               if(!findText.getText().toString().equals("")) {
                   findText.setText("");
               }else
               if (!CurrentProductGroup.isEmpty()) {
                   if (!PreviousProductGroup.isEmpty()) {
                       CurrentProductGroupName = PreviousProductGroupName;
                       PreviousProductGroupName = "";
                       CurrentProductGroup = PreviousProductGroup;
                       PreviousProductGroup = "";
                   } else {
                       CurrentProductGroup = "";
                       CurrentProductGroupName = "";
                   }
                   productList();
               }else mode="Orders";
               // Runs for every Order-mode branch. When the mode is still "Order" it re-enters
               // order(), which redraws the header and list.
               setView();
               return true;
            }
            // At the root screen, back closes the activity only when no download is running, so
            // the task is not left without an activity to report to. The key is consumed either
            // way.
            if (mode.equals("Clients") ){//во время загрузки не закрываемся
                if (!((LoadTask!=null)&&(LoadTask.getStatus()== AsyncTask.Status.RUNNING))) {
                    finish();
                }
                return true;
            }
            }
            return false;
    }



    /**
     * Opens an order. With orderId 0 it first inserts a ready (status 0) header for the current
     * client and address and adopts the new id. It then shows the comment and total, sets the two
     * toggles from the status and the total, and draws the catalogue.
     */
    private void order(int orderId){
        if (orderId==0){
           // The date is stored as text in dd.MM.yyyy HH:mm:ss. strToSQLDateStr parses this exact
           // pattern when the order is sent, so the two patterns must stay in step.
           Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String _date = sdf.format(calendar.getTime());

            ContentValues cv = new ContentValues();
            cv.put("status", 0);
            cv.put("_date", _date);
            cv.put("client", CurrentClient);
            cv.put("address", CurrentAddress);
            cv.put("comment", "");
             db.insert("ordersh", null, cv);
            // The new key is read back as the largest _id. With an AUTOINCREMENT key and inserts
            // only on this thread, that is the row just inserted.
            Cursor get = db.rawQuery("select max(_id) from ordersh", null, null);
            while (get.moveToNext()) {
                CurrentOrder=get.getInt(0);
               }
            get.close();
        } else CurrentOrder=orderId;

        // The cursor has at most one row. Everything that depends on the header, including the
        // toggle states, is set inside this loop, so a missing header leaves the previous screen
        // values.
        Cursor getOrder = db.rawQuery("select _date,comment,status from ordersh where ordersh._id=?", new String[]{CurrentOrder.toString()}, null);
        while (getOrder.moveToNext()) {
            ((TextView) findViewById(R.id.orderComment)).setText(getOrder.getString(1));
            TextView orderSum = (TextView) findViewById(R.id.orderSum);

            // ordersd.price holds line totals, so their SUM is the order total. With no lines, SUM
            // yields null, which is read here as 0.
            Cursor get = db.rawQuery("select SUM(price) from ordersd where orderID=?", new String[]{CurrentOrder.toString()}, null);
            while (get.moveToNext()) {
                CurrentSumm=get.getFloat(0);
            }
            get.close();
            ToggleButton statusButton = (ToggleButton) findViewById(R.id.toggleButton2);//видимость, заблокирован ли и положение кнопки ОТЛОЖЕН

            ToggleButton EditButton = (ToggleButton) findViewById(R.id.toggleButton);

        // Status 1 (being sent) and 2 (sent) lock the order. The postpone toggle is cleared and
        // disabled, and the ordered-only toggle is forced on and disabled, so only the sent lines
        // can be viewed.
        if ((getOrder.getInt(2) == 1) || (getOrder.getInt(2) == 2)) {//Заказ отправляется или отправлен
                statusButton.setChecked(false);
                statusButton.setEnabled(false);
                EditButton.setChecked(true);
                EditButton.setEnabled(false);
            } else {
                if (getOrder.getInt(2) == 3)
                    statusButton.setChecked(true);
                else statusButton.setChecked(false);
                statusButton.setEnabled(true);
                // An editable order with lines opens in ordered-only view unless editOrder asks
                // for the full catalogue. An empty order always shows the full catalogue and
                // switches to edit mode.
                if ( CurrentSumm > 0) {
                    if (!editOrder) EditButton.setChecked(true);
                }
                else {
                    EditButton.setChecked(false);
                    editOrder = true;
                }
                EditButton.setEnabled(true);
            }

            // Formatting a float does not throw here. The empty catch leaves the total text
            // unchanged if it ever did.
            try {
                orderSum.setText(new DecimalFormat("###,##0.00").format(CurrentSumm));
            } catch (NumberFormatException e) {
            }
        }
        getOrder.close();

        (findViewById(R.id.order)).setVisibility(View.VISIBLE);
        ((ListView) findViewById(R.id.listView1)).requestLayout();
        // productList reads the ordered-only toggle, so it must run after the toggle states above
        // are set.
        productList();

    }
    /**
     * Shows the client's name above the list. If the id has no row, the text view keeps whatever
     * it showed before.
     */
    private void showClientName(String ID){
        TextView clientN = (TextView) findViewById(R.id.clientName);

        Cursor get = db.rawQuery("select name from clients where _id=?", new String[]{ID});
        while (get.moveToNext()) {
            clientN.setText(get.getString(0));
    }
        get.close();
        clientN.setVisibility(View.VISIBLE);
        ((ListView) findViewById(R.id.listView1)).requestLayout();
    }

    /**
     * Shows the delivery address and its owner's name. The inner query resolves the client from
     * the address row, so this works without CurrentClient.
     */
    private void showAddress(String ID){
        TextView clientN = (TextView) findViewById(R.id.clientName);
        TextView address = (TextView) findViewById(R.id.address);

        Cursor get = db.rawQuery("select address,client from addresses where _id=?", new String[]{ID});
        while (get.moveToNext()) {
            address.setText(get.getString(0));

            Cursor getc = db.rawQuery("select name from clients where _id=?", new String[] {get.getString(1)});
            while (getc.moveToNext()) {
                clientN.setText(getc.getString(0));
            }
            getc.close();
        }
        get.close();
        address.setVisibility(View.VISIBLE);

        (findViewById(R.id.clientLL)).setVisibility(View.VISIBLE);
        ((ListView) findViewById(R.id.listView1)).requestLayout();
    }
    /**
     * The ID argument is ignored. The method only hides the client and address header block and
     * relays out the list.
     */
    private void hideAddress(String ID){

        ((LinearLayout) findViewById(R.id.clientLL)).setVisibility(View.GONE);
        ((ListView) findViewById(R.id.listView1)).requestLayout();
    }

    /**
     * Turns a day count since the epoch into milliseconds and formats it as dd.MM.yyyy. Example: 2
     * days → 2×24×60×60×1000 = 172,800,000 ms. The promotion "exp" columns hold such day counts.
     */
    private String intToDateStr(int d) {
    long d1 = (long) d*24*60*60*1000;
        return new SimpleDateFormat("dd.MM.yyyy").format(d1);
    }
    /**
     * Converts the stored order timestamp to the yyyy-MM-dd form sent to the server, dropping the
     * time of day. Throws ParseException for text in any other layout.
     */
    private String strToSQLDateStr(String d) throws ParseException {
        Date dateSource = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(d);
        return new SimpleDateFormat("yyyy-MM-dd").format(dateSource);
    }

    /**
     * Computes one product's price from a Products() cursor row, which it reads by column index.
     * It tries, in this order: the id threshold case, a client promotion, a producer promotion, a
     * fixed-price sale, and finally the discount and surcharge path. It returns price, before,
     * isAction (0 none, 1 promotion, 2 the id threshold case) and ActionText.
     */
    private ContentValues price(Cursor cc) {
        ContentValues G= new ContentValues();
        Integer nomenID=cc.getInt(0);
        // Ids above this threshold take the opt price unchanged, skip every promotion and
        // discount, and get isAction 2, which the adapter shows with its own colour.
        if(nomenID>900000000){
            G.put("price", cc.getFloat(6));
            G.put("before", "");
            G.put("isAction", 2);
            G.put("ActionText", "C истекающим сроком годности!!!");

        }else {
            // Today as whole days since the epoch. Each promotion stays valid while its stored exp
            // day is greater than or equal to this value.
            Long datenow=System.currentTimeMillis()/1000/60/60/24;
            // Client promotion from the actions table. Its fixed price replaces the computed price
            // entirely.
            if (cc.getFloat(8) > 0 && (cc.getInt(9)>=datenow)) {//Акция есть и она при этом еще не кончилась
                G.put("price", cc.getFloat(8));
                G.put("before", intToDateStr(cc.getInt(9)));
                G.put("isAction", 1);
                G.put("ActionText", "Акция! (до " + intToDateStr(cc.getInt(9)) + ")");
            } else {
                //нет обычной акции или она уже прошла, ищем производительскую
                if ((cc.getFloat(11) > 0) && (cc.getInt(12)>=datenow)) {//Акция есть
                    // Producer promotion: a percent off the base price, where pricetype 3 selects
                    // kropt (column 7) and anything else selects opt (column 6). Example: base
                    // 150.00 with 20 percent gives 150×80/100 = 120.00.
                    float basePrice;
                    if (cc.getInt(10) == 3)
                        basePrice = cc.getFloat(7);
                    else basePrice = cc.getFloat(6) ;
                    double price1=basePrice*(100-cc.getFloat(11))/100;
                    // Rounds to whole cents: multiply by 100, round, divide by 100. Example:
                    // 33.335 → 3333.5 → 3334 → 33.34.
                    price1 = (double) Math.round(price1 * 100) / 100;
                    G.put("price", (float) price1);
                    G.put("before", intToDateStr(cc.getInt(12)));
                    G.put("isAction", 1);
                    G.put("ActionText", "Акция (пр., до " + intToDateStr(cc.getInt(12)) + ")");
                } else {
                    // Fixed-price sale from the raspr table, used when no client or producer
                    // promotion applies.
                    if ((cc.getFloat(13) > 0) && (cc.getInt(14)>=datenow)) {//это разпродажа с фиксированной ценой
                        G.put("price", cc.getFloat(13));
                        G.put("before", intToDateStr(cc.getInt(14)));
                        G.put("isAction", 1);
                        G.put("ActionText", "Лови момент! (до " + intToDateStr(cc.getInt(14)) + ")");

                    } else {
                        //Если и она кончилась или ее вообще небыло, то ищем скидку
                        float discount=CurrentDiscount;
                        // Discount precedence: a row matching the producer and the product's mark
                        // (columns 20–22) beats a producer-wide row with mark '0' (columns 17–19),
                        // which beats the client's own percentages. Only a positive discount
                        // selects a row.
                        float delivery=CurrentDelivery;
                        Integer priceType = 1;
                        //Если есть скидка по маркировке производителя
                        if (cc.getFloat(21) > 0) {
                            priceType = cc.getInt(20);
                            discount=cc.getFloat(21);
                            delivery=cc.getFloat(22);
                        }else if (cc.getFloat(18)>0 ){
                            //Если есть скидка по иднтификатору производителя
                            priceType =  cc.getInt(17);
                            discount=cc.getFloat(18);
                            delivery=cc.getFloat(19);
                        }
                        float price;
                        // pricetype 3 starts from kropt, any other value from opt. A row with no
                        // usable price type keeps the default of 1 and therefore opt.
                        if (priceType == 3)
                            price = cc.getFloat(7);
                        else price = cc.getFloat(6);

                        // A price reduction from pricedown applies only with price type 1 and
                        // replaces the base before the discount. The discount and surcharge below
                        // are therefore applied on top of the reduced price.
                        if (priceType == 1)
                            if ((cc.getFloat(15) > 0) && (cc.getInt(16)>=datenow)) {//снижение цены
                                G.put( "before", intToDateStr(cc.getInt(16)));
                                G.put("isAction", 1);
                                G.put("ActionText", "Цена снижена! (до " + intToDateStr(cc.getInt(16)) + ")");
                                price = cc.getFloat(15);
                            }
                        // Discount first, then surcharge. Example: base 200.00, discount 10,
                        // delivery 5 → 200×90/100 = 180.00 → 180×105/100 = 189.00, then rounded to
                        // cents.
                        double price1 = price * (100 - discount) / 100 * (delivery + 100) / 100;
                        G.put("price",(float) ((double) Math.round(price1 * 100) / 100));
                        // Without a price reduction nothing has set isAction yet, so the row is
                        // marked as plain with empty labels.
                        if (!G.containsKey("isAction")) {
                            G.put("before", "");
                            G.put("isAction", 0);
                            G.put("ActionText", "");
                        }
                    }
                }
            }
        }
        return G;

    }

    //Загрузка данных по товарам
    private ArrayList Products(String WhereString,String WhereParam,String text,Boolean All){
        // Builds and runs the catalogue query. Each optional condition becomes an SQL fragment
        // plus one parameter, and they are joined with "and" after the fixed join parameters. Each
        // row is priced by price() and turned into a ProductItem that carries the quantity already
        // in CurrentOrder.
        ArrayList<ProductItem> LocalData=new ArrayList<ProductItem>();
        ArrayList<String[]> params = new ArrayList<String[]>();//список параметров условий для запроса
        //LIKE из поиска, если задан
        if (!text.equals("%%")) {
            // "%%" is what productList produces for an empty search box, so only a real search
            // adds the LIKE condition.
            String[] s=new String[2];
            s[0]="products.name like ?";
            s[1]=text;
            params.add(s);
        }

        //если указаны параметры WHERE запроса, добавляем
        if (!WhereString.isEmpty()) {
            String[] s=new String[2];
            s[0]=WhereString;
            s[1]=WhereParam;
            params.add(s);
        }
        //нужно ли выбирать только товары в наличии
        if (All){
            // All=true keeps only products with stock above zero, the reverse of what the name
            // suggests. productList passes true for search and group views; selectProduct passes
            // false.
            String[] s=new String[2];
            s[0]="stocks.stock>?";
            s[1]="0";
            params.add(s);
        }

        // Slots 0–3 fill the four client placeholders in the joins (actions.client, actpr.client,
        // discounts._id, discounts_m._id) and slot 4 the ordersd orderID, in the order they appear
        // in the SQL text. The condition parameters follow in the order they were added.
        String[] par=new String[params.size()+5];
        par[0]=CurrentClient;
        par[1]=CurrentClient;
        par[2]=CurrentClient;
        par[3]=CurrentClient;
        par[4]=CurrentOrder.toString();
        String FieldP="";
        for (int i =0; i <params.size(); i++){
            String[] p=params.get(i);
            par[5+i]=p[1];
            // Example: a search inside a group gives "products.name like ? and products.idr=?"
            // with parameters "%AB%" and the group id in slots 5 and 6.
            if (!FieldP.isEmpty())FieldP+=" and ";
            FieldP+=p[0];
        }
        // price() and the ProductItem mapping read these columns by position (0 = id … 23 =
        // ordered qty), so inserting or reordering a column means renumbering both. The inner join
        // on stocks means products without a stock row never appear. Callers must supply at least
        // one condition, because FieldP directly follows "where".
        String selectString="select products._id,products.art,products.name,stocks.stock,stocks.pack," +
                "producers.name,price.opt,price.kropt,actions.price,actions.exp,actpr.pricetype" +
                ",actpr.discount,actpr.exp,raspr.price,raspr.exp,pricedown.price,pricedown.exp,discounts.pricetype,discounts.discount,discounts.delivery" +
                ",discounts_m.pricetype,discounts_m.discount,discounts_m.delivery,IFNULL(ordersd.qty,0)"+
                " from products " +
                "join stocks" +
                " on products._id=stocks._id " +
                "left join producers " +
                " on products.producer=producers._id " +
                "left join price " +
                " on products._id=price._id " +
                "left join actions " +
                " on products._id=actions.product and actions.client=? " +
                "left join actpr " +
                " on products.producer=actpr.producer and actpr.client=? " +
                "left join raspr " +
                " on products._id=raspr._id " +
                "left join pricedown " +
                " on products._id=pricedown._id " +
                "left join discounts " +
                " on products.producer=discounts.producer and discounts.mark='0' and discounts._id=? "+
                "left join discounts as discounts_m on products.producer=discounts_m.producer and discounts_m.mark=products.mark and discounts_m._id=? "+
                "left join ordersd " +
                " on products._id=ordersd.product and ordersd.orderID=? " +
                "where "+
                FieldP+ " order by products.name";
        // par has exactly five more entries than there are conditions, matching the number of "?"
        // placeholders in selectString.
        Cursor dd =db.rawQuery(selectString,  par);


        while (dd.moveToNext()) {
            ContentValues G=price(dd);

            Float price=G.getAsFloat("price");

        // The ProductItem arguments are: code = article (column 1), pack = column 4, stock =
        // column 3 with a unit suffix, and cnt = the quantity already in this order (0 when
        // absent).
        LocalData.add(new ProductItem(
                dd.getString(0),
                dd.getString(1),
                dd.getString(2),
                dd.getString(4),
                dd.getString(3)+" шт.",
                price,
                dd.getString(5),
                dd.getInt(23),
                G.getAsInteger("isAction"),
                G.getAsString("ActionText")));
    }
    return LocalData;
    }
    /**
     * Fills the catalogue in one of three ways. With the ordered-only toggle on it shows this
     * order's lines; with a search of at least three characters it searches all stocked products;
     * otherwise it shows the subgroups of the current group followed by that group's stocked
     * products.
     */
    private void productList(){
        EditText findText = (EditText) findViewById(R.id.searchText);
        final ListView lv = (ListView) findViewById(R.id.listView1);
        data=new ArrayList<ProductItem>();
        // Builds the LIKE pattern: upper case, wrapped in %, with spaces turned into %. Example:
        // "ab cd" → "%AB CD%" → "%AB%CD%", which matches the words in that order with anything
        // between them.
        String FindString="%"+findText.getText().toString().toUpperCase()+"%";
        FindString=FindString.replace(" ","%");
        ToggleButton only = (ToggleButton) findViewById(R.id.toggleButton);
        TextView TV = (TextView)(findViewById(R.id.folderName));
        ImageView IV = (ImageView) findViewById(R.id.fnameIcon);
        LinearLayout LL = (LinearLayout) findViewById(R.id.fnamell);

    // The same toggle that order() sets from the status and total. When it is checked, only this
    // order's lines are listed, still filtered by the search text.
    if (only.isChecked()){//только заказанные
        TV.setText("Заказанные товары");
        IV.setVisibility(View.GONE);
        ArrayList<ProductItem> data1=Products("products._id in (select product from ordersd where orderID=?)",CurrentOrder.toString(),FindString,false);
        for (int i = 0; i <data1.size(); i++) {
            data.add(data1.get(i));
        }
    }else {
        // The two % signs count toward the length, so "ab" ("%AB%", length 4) stays in folder view
        // and "abc" ("%ABC%", length 5) starts a search.
        if (FindString.length()>4){//что-то ищем
            TV.setText("Поиск...");
            IV.setVisibility(View.GONE);
            ArrayList<ProductItem> data1=Products("","", FindString,true);
            for (int i = 0; i <data1.size(); i++) {
                data.add(data1.get(i));
            }
        }else{
            // The folder header appears only below the root. Its title shows both remembered
            // levels when a previous group exists.
            if (CurrentProductGroupName.isEmpty())
                LL.setVisibility(View.GONE);
            else
                LL.setVisibility(View.VISIBLE);


                if (PreviousProductGroupName.isEmpty())
                    TV.setText(CurrentProductGroupName);
                else
                    TV.setText(PreviousProductGroupName + " | " + CurrentProductGroupName);

            IV.setVisibility(View.VISIBLE);
            Cursor group;
            // At the root, groups with level 0 are listed; deeper down, groups whose idr is the
            // current group. Only groups flagged good=1 are shown either way.
            if (CurrentProductGroup.equals("")) {
                group = db.rawQuery("select _id,name from groups where level=0 and good=1 and name like ? order by name", new String[]{FindString});
            }else {
                group = db.rawQuery("select _id,name from groups where good=1 and idr=? and name like ? order by name", new String[]{CurrentProductGroup,FindString});
            }
                while (group.moveToNext()) {
                        // Groups are added as ProductItems with an empty code. The adapter and the
                        // click handler both treat an empty code as "folder".
                        data.add(new ProductItem(group.getString(0),"",group.getString(1),"","",0,"",0,0,""));
                }
                group.close();
                // Products are listed only inside a group, never at the root, and only those in
                // stock.
                if (!CurrentProductGroup.equals("")) {
                    ArrayList<ProductItem> data1=Products("products.idr=?",CurrentProductGroup,FindString,true);
                    for (int i = 0; i <data1.size(); i++) {
                        data.add(data1.get(i));
                    }
                }

        }
    }

    // A new adapter is built on each redraw. PA must point at it so the quantity handler notifies
    // the adapter that is actually shown.
    PA = new ProductAdapter(this, data);
    lv.setAdapter(PA);
    lv.requestLayout();

}
    //Заказы конрегтного клиента по конкретному адресу
    private void orderList(String addr){

        // Lists the orders of one delivery address with status and total, after a fixed first row
        // that creates a new order.
        final ListView lv = (ListView) findViewById(R.id.listView1);
        data = new ArrayList<ClientItem>();

        //Новый заказ
        ClientItem newr = new ClientItem("0", "", "Новый заказ", "","");
        // The row id "0" makes the click handler set CurrentOrder to 0, which order() treats as
        // "create a new order".
        data.add(newr);

        //Существующие заказы

        Cursor orders =db.rawQuery("select _id,_date,comment,status from ordersh where address=? order by _id",  new String[]{addr});
        while (orders.moveToNext()) {
                    // Status codes used throughout: 0 ready to send, 1 being sent, 2 sent, 3
                    // postponed. Any other value shows no status text.
                    String statusOrder="";
                if (orders.getInt(3) == 0) {
                    statusOrder = "Готов к отправке";
                } else {
                    if (orders.getInt(3) == 1) {
                        statusOrder = "Отправляется...";
                    } else {
                        if (orders.getInt(3) == 2) {
                            statusOrder = "Отправлен";
                        } else {
                            if (orders.getInt(3) == 3) {
                                statusOrder = "Отложен";
                            }
                        }
                    }
                }
            // One extra query per order for its total. With no lines the total shows 0.00.
            Cursor orderSum =db.rawQuery("select SUM(price) from ordersd where orderID=?",  new String[]{orders.getString(0)});
            float ordersum = 0;
            while (orderSum.moveToNext()) {
                ordersum=orderSum.getFloat(0);
            }
            orderSum.close();
               data.add(new ClientItem(orders.getString(0), orders.getString(2),
                        "Заказ №" + orders.getString(0) + " от " + orders.getString(1) + " (" + statusOrder + ")", new DecimalFormat("###,##0.00").format(ordersum),""));

            }
        orders.close();

        ClientAdapter CA = new ClientAdapter(this, data);
       lv.setAdapter(CA);
        // Clears edit mode so that opening an existing order with lines starts in ordered-only
        // view.
        editOrder = false;
    }
    //Доставки конкретного клиента
    private void addressList(String clientID){

        // Lists the current client's delivery addresses whose name matches the search text. Ids go
        // into the rows so a click can set CurrentAddress.
        EditText findText = (EditText) findViewById(R.id.searchText);
        final ListView lv = (ListView) findViewById(R.id.listView1);
        data=new ArrayList<ClientItem>();
        String FindString="%"+findText.getText().toString().toUpperCase()+"%";
        Cursor address =db.rawQuery("select _id,name,address from addresses where client=? and name like ? order by name",  new String[]{clientID,FindString});
        while (address.moveToNext()) {
            data.add(new ClientItem(address.getString(0),address.getString(1),address.getString(2),"",""));
        }
        address.close();
        ClientAdapter CA = new ClientAdapter(this, data);
        lv.setAdapter(CA);


    }
    //Список клиентов + задолженность
    private void clientList(){
        // Lists all clients whose name matches the search, with debt and overdue amounts from
        // debits. It also forces mode to "Clients", so calling it from anywhere switches the
        // screen's meaning.
        mode="Clients";

        EditText findText = (EditText) findViewById(R.id.searchText);
        final ListView lv = (ListView) findViewById(R.id.listView1);
        data=new ArrayList<ClientItem>();
        String FindString="%"+findText.getText().toString().toUpperCase()+"%";
        // Left join, so clients without a debits row still appear. Their amounts come back empty
        // and are formatted as zero.
        Cursor clients =db.rawQuery("select clients._id,clients.name,debits.debit,debits.prosr,debits.block from clients  left join debits on clients._id=debits._id where name like ? order by name",  new String[]{FindString});
        while (clients.moveToNext()) {
            String block="";
            // Blocked clients get a "*" prefix on the name. ClientAdapter looks for that character
            // to tint the row.
            if (clients.getInt(4)!=0) block="*";
                String s1="";
                String s2="";
            try {
                s1=new DecimalFormat("###,##0.00").format(clients.getFloat(2));
                s2=new DecimalFormat("###,##0.00").format(clients.getFloat(3));
            } catch (NumberFormatException e) {

            }
            // Zero balances are left blank. The check compares formatted text, so it only matches
            // when the default locale writes the decimal separator as a comma.
            if (s1.trim().equals("0,00")) s1="";
            if (s2.trim().equals("0,00")) s2="";
            // The row code shows the client id, and the same id is what the click handler reads
            // back.
            data.add(new ClientItem(clients.getString(0),clients.getString(0),block+clients.getString(1),s1, s2));
        }
        clients.close();
        ClientAdapter CA = new ClientAdapter(this, data);
        lv.setAdapter(CA);

    }
    /**
     * Draws the screen for the current mode: it sets panel visibility, fills the header, and fills
     * listView1 with the matching list. Clearing the search box fires its watcher, which in Addres
     * mode reloads the list once more.
     */
    private void setView(){
        LinearLayout fnameLL=((LinearLayout) findViewById(R.id.fnamell));
        LinearLayout selectedLL=((LinearLayout) findViewById(R.id.selectedLL));
        EditText findText = (EditText) findViewById(R.id.searchText);
        //Список контрагентов
            if (mode.equals("Clients")){
            ((LinearLayout) findViewById(R.id.clientLL)).setVisibility(View.VISIBLE);
            selectedLL.setVisibility(View.GONE);
            fnameLL.setVisibility(View.GONE);
                (findViewById(R.id.order)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.clientName)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.address)).setVisibility(View.GONE);
            clientList();
        }else
        //Адреса поставки контрагента
            if (mode.equals("Addres")){
                ((LinearLayout) findViewById(R.id.clientLL)).setVisibility(View.VISIBLE);
                selectedLL.setVisibility(View.GONE);
                fnameLL.setVisibility(View.GONE);
                (findViewById(R.id.order)).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.address)).setVisibility(View.GONE);

                showClientName(CurrentClient);
                // The text is cleared before addressList runs so that the list is not filtered by
                // leftover search text from the client screen.
                findText.setText("");
                addressList(CurrentClient);
            }else
            //Список заказов конкретного использователя
            if (mode.equals("Orders")){
                selectedLL.setVisibility(View.GONE);
                fnameLL.setVisibility(View.GONE);
                (findViewById(R.id.order)).setVisibility(View.GONE);
                // CurrentAddress drives both the header and the order list, so it must be set
                // before switching to Orders mode.
                showAddress(CurrentAddress);
                findText.setText("");
                orderList(CurrentAddress);
            }else
            //Список номенклатуры в конкретном заказе
            if (mode.equals("Order")){
                // Clearing the search here starts the debounce timer as well, so the catalogue is
                // drawn again shortly after order() draws it.
                findText.setText("");
                fnameLL.setVisibility(View.VISIBLE);

                hideAddress(CurrentAddress);

                // With CurrentOrder 0 this creates the order and sets CurrentOrder, so a later
                // redraw reopens the same order.
                order(CurrentOrder);
            }

    }
    /**
     * Opens the database, restores navigation state and any running download, decides between the
     * registration form and the search bar, wires every list, search and quantity listener, and
     * draws the first screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dbHelper = new DBHelper(getApplicationContext());
        // This handle stays open for the activity's life. The download task opens and closes its
        // own.
        db = dbHelper.getWritableDatabase();
        // setCurrentDiscount runs right after CurrentClient is restored so that prices drawn for a
        // restored order use the right client percentages.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getString("mode");
            CurrentClient = savedInstanceState.getString("CurrentClient");
            setCurrentDiscount();
            CurrentAddress = savedInstanceState.getString("CurrentAddress");
            CurrentProductGroup = savedInstanceState.getString("CurrentProductGroup");
            // The keys are spelled "Previews…", matching onSaveInstanceState. Both sides must
            // change together.
            PreviousProductGroup = savedInstanceState.getString("PreviewsProductGroup");
            PreviousProductGroupName = savedInstanceState.getString("PreviewsProductGroupName");
            CurrentProductGroupName = savedInstanceState.getString("CurrentProductGroupName");
            CurrentOrder = savedInstanceState.getInt("CurrentOrder", 0);
        }
        // With no saved state, mode is still "", so the app starts at the client list.
        if (mode.isEmpty()) mode = "Clients";
        // After a rotation the running task is handed back and re-linked to this activity, and the
        // progress panel is shown again because the new layout starts with it hidden.
        LoadTask = (GetHTTPTask) getLastNonConfigurationInstance();
        if (LoadTask != null) {
            if (LoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                LoadTask.link(this);//взять работающий поток

                ((LinearLayout) findViewById(R.id.progressDLG)).setVisibility(View.VISIBLE);

            }

        }
        // Only this button gets the context menu built in onCreateContextMenu.
        registerForContextMenu(( ImageButton )findViewById( R.id.imageButton ));


        SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);

        String email =savedPreferences.getString("email", "");

        LinearLayout UL =((LinearLayout) findViewById(R.id.userDetails));
        LinearLayout SS =((LinearLayout) findViewById(R.id._srchStr));
        // An empty confirmed email means registration has not finished, so the registration form
        // is shown and the search bar hidden. Downloads also refuse to run until this email
        // exists.
        if (email.equals("")) {
            UL.setVisibility(View.VISIBLE);
            SS.setVisibility(View.GONE);
            }
        else {
            UL.setVisibility(View.GONE);
            SS.setVisibility(View.VISIBLE);
        }
        EditText commentField = (EditText) findViewById(R.id.orderComment);
        // The order comment is saved when the field loses focus, not on each keystroke.
        commentField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    EditText EditField = (EditText) findViewById(R.id.orderComment);
                    String _comment=EditField.getText().toString();
                    // An empty comment is never written, so clearing the field leaves the earlier
                    // stored comment in the database.
                    if ((CurrentOrder>0) & (!_comment.isEmpty())) {
                        ContentValues cv = new ContentValues();
                        cv.put("comment", _comment);
                        db.update("ordersh", cv, "_id=?", new String[]{Integer.toString(CurrentOrder)});
                    }
                }
            }

        });


        final ListView lv = (ListView) findViewById(R.id.listView1);
        // Moves one level down from the tapped row. The row is cast to the item type of the
        // current mode, so data must hold that type.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //Список контрагентов
                if (mode.equals("Clients")){
                    ClientItem data1 = (ClientItem) data.get(position);
                    // Loads the client's percentages at selection time, before any price is
                    // computed for that client.
                    CurrentClient = data1._id.trim();
                    setCurrentDiscount();
                    mode = "Addres";
                    setView();

                }else
                //Адреса поставки контрагента
                if (mode.equals("Addres")) {
                    ClientItem data1 = (ClientItem) data.get(position);
                    CurrentAddress = data1._id.trim();
                    mode="Orders";
                    setView();

                } else
                //Список заказов конкретного использователя
                if (mode.equals("Orders")) {

                    ClientItem data1 = (ClientItem) data.get(position);
                    mode = "Order";
                    // The id "0" of the new-order row becomes CurrentOrder 0, which order() turns
                    // into a freshly inserted order.
                    CurrentOrder = Integer.parseInt(data1._id.trim());
                    setView();

                }
                else
                //Список номенклатуры в конкретном заказе
                if (mode.equals("Order")){
                    currentProductItem = (ProductItem) data.get(position);
                    // Folder tap: the current group becomes the previous one and the tapped group
                    // becomes current. Only these two levels are remembered.
                    if (currentProductItem.code.isEmpty()){
                            PreviousProductGroupName=CurrentProductGroupName;
                            CurrentProductGroupName=currentProductItem.name.trim();
                            TextView TV = (TextView)(findViewById(R.id.folderName));
                        TV.setText(PreviousProductGroupName+">"+CurrentProductGroupName+">");
                            PreviousProductGroup=CurrentProductGroup;
                            CurrentProductGroup=currentProductItem._id.trim();
                            EditText findText = (EditText) findViewById(R.id.searchText);
                            // Clearing a non-empty search already triggers a reload through the
                            // watcher's timer, so the direct productList call runs only when the
                            // box was empty.
                            if(!findText.getText().toString().isEmpty()) {
                                findText.setText("");
                            } else

                            productList();
                    }else {
                        // Product tap: the id and name are stored for the editor, and for the
                        // Enter handler that writes the order line.
                        selectedProductID=currentProductItem._id.trim();
                        selectedProductName=currentProductItem.name.trim();
                        selectProduct();
                    }
                }

            }
        });
           // Any key other than up, down or Enter moves focus to the search box. Returning false
           // lets the same key event go on, so typing on the list lands in the search text.
           lv.setOnKeyListener( new View.OnKeyListener() {
               @Override
               public boolean onKey(View view, int i, KeyEvent event) {

                   if ((i != KeyEvent.KEYCODE_DPAD_DOWN) &
                       (i != KeyEvent.KEYCODE_DPAD_UP) &
                    (i != KeyEvent.KEYCODE_ENTER) ) {
                    EditText EditField = (EditText) findViewById(R.id.searchText);
                           EditField.requestFocus();
                   }
                   return false;
               }
        });
        EditText searchField = (EditText) findViewById(R.id.searchText);
        // Reloads the current list as the search text changes. Client and address lists reload at
        // once; the catalogue waits 500 ms after the last change. The order list ignores search
        // text.
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                //Адреса поставки контрагента
                if (mode.equals("Addres")){
                    addressList(CurrentClient);
                }else
                //Список контрагентов
                if (mode.equals("Clients") ){
                    clientList();

                }else
                //Список номенклатуры в конкретном заказе
                if (mode.equals("Order")){
                    // Cancelling the old Timer drops its pending task, so rapid typing produces a
                    // single reload 500 ms after the last keystroke.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    mSearchTimerTask = new SearchTimerTask();
                    mTimer.schedule(mSearchTimerTask, 500);
                }


            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Updates the displayed line sum as the quantity is typed. An empty field counts as 0.
        EditText selCnt = (EditText) findViewById(R.id.selCnt);
        selCnt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int cnt;
                if (s.toString().isEmpty()) {
                    cnt=0;
                } else{
                    cnt=Integer.parseInt(s.toString());
                }
                TextView selSumm = (TextView) findViewById(R.id.selSumm);
                // The price is rounded to whole cents first and then multiplied by the count as a
                // long. Example: 12.345 → round(1234.5) = 1235 → 3 × 1235 = 3705 → 37.05.
                double summ=(double)(cnt*Math.round((double)CurrentPrice*100))/100;
                selSumm.setText("Сумма: "+new DecimalFormat("###,##0.00").format((float)summ));
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
     // Enter saves the typed quantity as an order line; Back or Escape leaves the editor without
     // saving.
     selCnt.setOnKeyListener( new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int i, KeyEvent event) {

                                // Focus moves to the search box first so that the list, not the
                                // hidden quantity field, holds input after the editor closes.
                                if (i == KeyEvent.KEYCODE_ENTER ) {


                                    EditText EditField = (EditText) findViewById(R.id.searchText);
                                    EditField.requestFocus();
                                    EditText EditFieldF = (EditText) findViewById(R.id.selCnt);
                                    String Val=EditFieldF.getText().toString();
                                    if (Val.isEmpty())
                                        Val="0";

                                    // Text that does not parse leaves cnt at 0, which takes the
                                    // delete branch and removes the line.
                                    int cnt=0;
                                    try {
                                      cnt=Integer.parseInt(Val);
                                    } catch (NumberFormatException e) {
                                    }
                                    double summ=(double)(cnt*Math.round((double)CurrentPrice*100))/100;
                                    //Записываем или удаляем строку в табличной части

                                    ContentValues cv = new ContentValues();
                                    cv.put("orderID", CurrentOrder);
                                    cv.put("product", selectedProductID);
                                    // qty is stored as the raw field text, while price holds the
                                    // rounded line total computed above, not the unit price.
                                    cv.put("qty", EditFieldF.getText().toString());
                                    cv.put("price", Float.toString((float)summ));
                                    // Quantity 0 removes the line. Otherwise the line is updated
                                    // in place and inserted only when no row matched, so each
                                    // order has at most one line per product.
                                    if (cnt==0) {
                                        db.delete("ordersd","product=? and orderID=?",new String[]{selectedProductID,CurrentOrder.toString()});
                                    }else {
                                        int updCount = db.update("ordersd", cv, "product=? and orderID=?", new String[]{selectedProductID, CurrentOrder.toString()});
                                        if (updCount == 0) {
                                            db.insert("ordersd", null, cv);
                                        }
                                    }

                                    //Расчитываем и выводим сумму документа

                                    Cursor get = db.rawQuery("select SUM(price) from ordersd where orderID=?", new String[]{CurrentOrder.toString()}, null);
                                    // The total is recomputed from the database rather than
                                    // adjusted, so it always equals the sum of the stored lines.
                                    while (get.moveToNext()) {
                                    ((TextView) findViewById(R.id.orderSum)).setText(new DecimalFormat("###,##0.00").format(get.getFloat(0)));
                                    }
                                    get.close();
                                    // Writing cnt into the tapped item and notifying PA updates
                                    // that row's quantity and highlight without rerunning the
                                    // query.
                                    if (cnt==0)
                                        currentProductItem.cnt=0;
                                    else
                                        currentProductItem.cnt=cnt;
                                    PA.notifyDataSetChanged();
                                    //Возвращаем список номенклатуры, рабочую строку скрываем
                                    selectedProductID="";
                                    selectedProductName="";
                                    ((LinearLayout) findViewById(R.id.fnamell)).setVisibility(View.VISIBLE);
                                    LinearLayout LL = (LinearLayout) findViewById(R.id.lvll);
                                    LL.setVisibility(View.VISIBLE);
                                    LL.requestFocus();
                                    ((LinearLayout) findViewById(R.id.selectedLL)).setVisibility(View.GONE);
                                    return true;
                                }
                        // Cancel path: nothing is written and the stored quantity stays as it was.
                        if ((i == KeyEvent.KEYCODE_BACK) || (i == KeyEvent.KEYCODE_ESCAPE) ){
                            selectedProductID="";
                            selectedProductName="";
                            ((LinearLayout) findViewById(R.id.fnamell)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.lvll)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.selectedLL)).setVisibility(View.GONE);
                            return true;
                        }
                                return false;
                    }
     });



            // Draws the screen for the restored or default mode only after all listeners exist,
            // because drawing clears the search box and fires its watcher.
            setView();


    }

    //При смене ориентации экрана
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Unlinking stops the task from touching the old activity during a configuration change.
        // The new onCreate receives it from getLastNonConfigurationInstance and links it again.
        if (LoadTask != null) LoadTask.unLink();
        return LoadTask;
    }



    /**
     * Saves the navigation keys that onCreate reads back. CurrentOrder is stored as an int, with 0
     * meaning none.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mode", mode);
        outState.putString("globalID", globalID);
        outState.putString("CurrentClient", CurrentClient);
        outState.putString("CurrentAddress", CurrentAddress);
        outState.putString("CurrentProductGroup", CurrentProductGroup);
        outState.putString("PreviewsProductGroup", PreviousProductGroup);
        outState.putString("PreviewsProductGroupName", PreviousProductGroupName);
        outState.putString("CurrentProductGroupName", CurrentProductGroupName);
        outState.putInt("CurrentOrder", CurrentOrder);

    }



    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
        }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        switch (v.getId()) {
            case R.id.imageButton:
                // Item ids 1–6 are what onContextItemSelected switches on.
                menu.add(0, 1, 0, "Отправить заказы");
                menu.add(0, 2, 1, "Загрузить товары");
                menu.add(0, 3, 2, "Мой ID");
                menu.add(0, 4, 3, "Мой код клиента");
                menu.add(0, 5, 4, "Удалить отправленные заказы");
                menu.add(0, 6, 5, "Перезагрузить товары и цены");
                break;
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches the menu items: send orders, download, show the device id, reopen the
        // registration form, delete sent orders, and a full reload.
        switch (item.getItemId()) {
            case 1:
                sendOrders();
                break;
            case 2:
                startDownLoad();
                break;
            case 3:
                // Shows the Android ID. The download sends this value to the server's id lookup to
                // decide whether the device acts as a manager.
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                AlertDialog.Builder alertDb = new AlertDialog.Builder(this);
                alertDb.setMessage(android_id);
                alertDb.setTitle("Ваш Android ID");
                alertDb.setPositiveButton("OK", null);
                alertDb.setCancelable(true);
                alertDb.create().show();
                break;
            case 4:
                SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
                String email =savedPreferences.getString("email", "");
                String orgName =savedPreferences.getString("orgName", "");
                ((LinearLayout) findViewById(R.id.userDetails)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.orgName)).setText(orgName);
                ((TextView) findViewById(R.id.email)).setText(email);
                break;
            case 5:
                // Lines are deleted before headers because the subquery finds sent orders through
                // their status-2 headers.
                db.execSQL("delete from ordersd where orderID in (select _id from ordersh where status=2)");
                db.execSQL("delete from ordersh where status=2");
                setView();
                break;
            case 6:
                // Clears every reference table but keeps ordersh and ordersd. Blanking both sync
                // times makes the next download fetch everything again.
                db.execSQL("delete from groups");//0
                db.execSQL("delete from products");//1
                db.execSQL("delete from producers");//2
                db.execSQL("delete from stocks");//3
                db.execSQL("delete from price");//4
                db.execSQL("delete from clients");//5
                db.execSQL("delete from debits");//6
                db.execSQL("delete from discounts");//7
                db.execSQL("delete from raspr");//8
                db.execSQL("delete from pricedown");//9
                db.execSQL("delete from actions");//10
                db.execSQL("delete from actpr");//11
                db.execSQL("delete from addresses");//12
                SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
                ed.putString("lastClientsSyncTime", "");
                ed.putString("lastProductsSyncTime", "");
                ed.commit();
                startDownLoad();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }
        /**
         * The options menu mirrors the context menu actions through layout item ids.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.load) {
                startDownLoad();
                return true;
            }
            if (id == R.id.unload) {
                sendOrders();
                return true;
            }
            if (id == R.id.myID) {
                SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);

                String email =savedPreferences.getString("email", "");
                String orgName =savedPreferences.getString("orgName", "");
                ((LinearLayout) findViewById(R.id.userDetails)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.orgName)).setText(orgName);
                ((TextView) findViewById(R.id.email)).setText(email);
                return true;
            }if (id == R.id.imei) {
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                AlertDialog.Builder alertDb = new AlertDialog.Builder(this);
                alertDb.setMessage(android_id);
                alertDb.setTitle("Ваш Android ID");
                alertDb.setPositiveButton("OK", null);
                alertDb.setCancelable(true);
                alertDb.create().show();
            }
            if (id == R.id.delOrders) {
                db.execSQL("delete from ordersd where orderID in (select _id from ordersh where status=2)");
                db.execSQL("delete from ordersh where status=2");
                setView();
            }
            if (id == R.id.reLoad) {
                db.execSQL("delete from groups");//0
                db.execSQL("delete from products");//1
                db.execSQL("delete from producers");//2
                db.execSQL("delete from stocks");//3
                db.execSQL("delete from price");//4
                db.execSQL("delete from clients");//5
                db.execSQL("delete from debits");//6
                db.execSQL("delete from discounts");//7
                db.execSQL("delete from raspr");//8
                db.execSQL("delete from pricedown");//9
                db.execSQL("delete from actions");//10
                db.execSQL("delete from actpr");//11
                db.execSQL("delete from addresses");//12
                SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
                ed.putString("lastClientsSyncTime", "");
                ed.putString("lastProductsSyncTime", "");
                ed.commit();
                startDownLoad();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }



    /**
     * Runs on a Timer thread, so it posts productList to the UI thread, where view and adapter
     * changes must happen.
     */
    class SearchTimerTask extends TimerTask {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  productList();
                }
            });
        }
    }
    /**
     * Starts GetHTTPTask in send mode ("Send" as the second argument), or re-links a task that is
     * already running.
     */
    public void sendOrders() {

        LoadTask = (GetHTTPTask) getLastNonConfigurationInstance();
        if (LoadTask != null) {
            if (LoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                LoadTask.link(this);//взять работающий поток
                ((LinearLayout) findViewById(R.id.progressDLG)).setVisibility(View.VISIBLE);
            } else {
                LoadTask.link(this);
                // Devices older than Android 8.0 (O) are given one server base address and newer
                // ones another. Both branches pass the same action argument.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    LoadTask.execute("http://www.shop.example/android21/","Send");
                else
                    LoadTask.execute("https://shop.example/android21/","Send");
            }
        } else {
            LoadTask = new GetHTTPTask();
            LoadTask.link(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                LoadTask.execute("http://www.shop.example/android21/","Send");
            else
                    LoadTask.execute("https://shop.example/android21/","Send");
        }
    }

    /**
     * Same as sendOrders, but the empty action argument makes doInBackground run the download
     * branch.
     */
    public void startDownLoad() {
            LoadTask = (GetHTTPTask) getLastNonConfigurationInstance();
            if (LoadTask != null) {
                if (LoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    LoadTask.link(this);//взять работающий поток
                    ((LinearLayout) findViewById(R.id.progressDLG)).setVisibility(View.VISIBLE);

                } else {
                    LoadTask.link(this);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    LoadTask.execute("http://www.shop.example/android21/","");
                    else
                        LoadTask.execute("https://shop.example/android21/","");
                }
            } else {
                LoadTask = new GetHTTPTask();
                LoadTask.link(this);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                LoadTask.execute("http://www.shop.example/android21/","");
                else
                    LoadTask.execute("https://shop.example/android21/","");
            }

    }
    /**
     * Static, so it holds no hidden reference to an activity. The activity is attached through
     * link, and onPostExecute checks it before showing anything.
     */
    static class SendMailTask extends AsyncTask<String, Integer, String> {

        SQLiteDatabase db;
        DBHelper dbHelper;
        MainActivity activity;
        void link(MainActivity activity) {
            this.activity = activity;
        }
        void unLink() {
            this.activity = null;
        }
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(String... opt) {

            Mail m = new Mail("sender@shop.example", "<MAIL_PASSWORD>");
            // Reads the activity's preferences from the background thread, so the task must be
            // linked before execute is called.
            SharedPreferences savedPreferences = activity.getPreferences(MODE_PRIVATE);
            String[] toArr = {savedPreferences.getString("pre-email", "")};

            m.setTo(toArr);
            m.setFrom("sender@shop.example");
            m.setSubject("Подтверждение адреса электронной почты - ПримерМаркет");
            // The code lies between 1000 and 2000 inclusive. It is committed before sending, so
            // saveClientID can compare against it even when sending fails.
            int randomInt = new SecureRandom().nextInt(1001) + 1000;
            SharedPreferences.Editor SPE = savedPreferences.edit();
            SPE.putString("confirmCode",  Integer.toString(randomInt));
            SPE.commit();
            String body="Код подтверждения: "+Integer.toString(randomInt);
            m.setBody(body);
            try {
                // The returned text is shown as a toast by onPostExecute. An exception's text is
                // included in the message instead of being thrown.
                if(m.send()) {
                    return "Код подтверждения отправлен.";
                } else {
                    return "Информация не отправлена. проверьте подключение к сети.";
                }
            } catch(Exception e) {
               return "Информация не отправлена: "+e;
            }
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        @Override
        protected void onPostExecute(String result) {
            // Nothing is shown if the activity was unlinked while the mail was being sent.
            if (activity != null) {



       Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Does the network work in two modes, chosen by the second argument: "Send" uploads ready
     * orders and marks them sent; anything else runs the incremental download of client-scoped and
     * catalogue tables. It reports through onProgressUpdate and redraws or recreates the linked
     * activity when it finishes.
     */
    class GetHTTPTask extends AsyncTask<String, Integer, String> {

        SQLiteDatabase db;
        DBHelper dbHelper;
        MainActivity activity;
        /**
         * Label shown under the progress bar. GetInternetFile and each parsing loop replace it
         * before publishing progress.
         */
        String Message = "Loading...";
        /**
         * Stage counter for the secondary progress bar out of 12. Example: after 6 increments it
         * shows 6×100/12 = 50 %.
         */
        int curStatusProcess = 0;
        int maxStatusProcess = 12;
        /**
         * Set when the device identity changed and the client tables were wiped. onPostExecute
         * then recreates the activity instead of just redrawing it.
         */
        boolean restart= false;
        void link(MainActivity activity) {
            this.activity = activity;
        }
        void unLink() {
            this.activity = null;
        }
        @Override
        protected void onPreExecute() {
            if (activity != null) {


                ((LinearLayout) activity.findViewById(R.id.progressDLG)).setVisibility(View.VISIBLE);
            }
        }


        /**
         * Fetches one URL and returns the trimmed body, or a message containing "Ошибка соединения
         * с интернетом" with a stage number when any step fails. Every caller tests for that
         * phrase before parsing, so it must stay in each error return.
         */
        private String GetInternetFile(String address, String Message, String postData) {
            URL url=null;
            try {
                url = new URL(address);
            } catch (MalformedURLException e) {
                return "Ошибка соединения с интернетом0:"+e.toString();
            }
            HttpURLConnection urlConnection = null;
            try {
                        urlConnection = (HttpURLConnection) url.openConnection();
                                    // An empty postData sends a GET. Anything else is sent as a
                                    // JSON POST body.
                                    if (postData.isEmpty()){
                                        urlConnection.setRequestMethod("GET");}
                                    else{
                                        urlConnection.setRequestMethod("POST");
                                        urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                                        urlConnection.setDoOutput(true);
                                        // writeBytes keeps only the low eight bits of each char,
                                        // so the body reaches the server intact only when it is
                                        // plain ASCII. The order text fields are URL-encoded
                                        // before they are put into the JSON.
                                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                                        wr.writeBytes(postData);
                                        wr.close();
                                    }
            } catch (IOException e) {
                            return "Ошибка соединения с интернетом1:"+e.toString();
                    }
            InputStream in=null;
            try{
                    in = new BufferedInputStream(urlConnection.getInputStream());
            }catch (IOException e) {
                        return "Ошибка соединения с интернетом2:"+e.toString();
                }
            try {
                        // Updates the label for the coming progress reports during the read.
                        this.Message=Message;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
                        // Определяем размер файла
                        int contentLength = urlConnection.getContentLength();
                        // Reads in 1 KB chunks into memory. getContentLength returns -1 when the
                        // length is unknown, which makes the first progress value negative;
                        // onProgressUpdate shows that case as indeterminate.
                        byte[] data = new byte[1024];
                        int x;
                        //Пока не пустые данные
                        while ((x = in.read(data)) != -1) {
                            // Progress is published before the chunk is written, so the first
                            // report is 0 and the last one stays below 100.
                            publishProgress(bos.size() * 100 / contentLength, curStatusProcess * 100 / maxStatusProcess);
                            bos.write(data, 0, x);
                        }

                        // The body is decoded with the platform default charset and trimmed. A
                        // bare "0" from the id lookup therefore compares equal to "0".
                        String tmp=bos.toString().trim();
                        // закрываем потоки
                        in.close();
                        bos.close();

                        return tmp;
                    }catch (IOException e) {
                        return "Ошибка соединения с интернетом3:"+e.toString();
                }finally {
                try{
                    in.close();
                }catch (IOException e){
                        return "Ошибка соединения с интернетом4:"+e.toString();
                }
            }
        }

        /**
         * Runs either the order upload or the download. Every failure returns a message string
         * that onPostExecute shows, and a download that fails part way leaves the sync times
         * unchanged, so the next run repeats the same increments.
         */
        @Override
        protected String doInBackground(String... args) {
            // The base address can be replaced with the "shop.url" system property. The passed
            // address is the default.
            args[0] = System.getProperty("shop.url", args[0]);//адрес сервера можно переопределить (-Dshop.url=...)
            String android_id="";
            String managerID="";
            String clientID="";
            String lastManagerID="";
            String lastClientID="";
            String lastClientsSyncTime="";
            String lastProductsSyncTime="";
            String email="";
            String orgName="";
            // Settings are read only while an activity is linked. If it is not, email stays empty
            // and the task stops at the next check.
            if (activity != null) {

                android_id = Settings.Secure.getString(activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                SharedPreferences savedPreferences = activity.getPreferences(MODE_PRIVATE);
                lastProductsSyncTime=savedPreferences.getString("lastProductsSyncTime", "");
                lastClientsSyncTime=savedPreferences.getString("lastClientsSyncTime", "");
                lastClientID=savedPreferences.getString("lastClientID", "");
                email =savedPreferences.getString("email", "");
                orgName =savedPreferences.getString("orgName", "");
                managerID =savedPreferences.getString("managerID", "");
                lastManagerID =savedPreferences.getString("lastManagerID", "");
            }
            String outMessage ="";
            if (email.isEmpty()){
                return "Не указан Ваш e-mail.";
            }
            // A separate helper, closed at the end of the download and again in onPostExecute, so
            // the activity's own handle is never closed by the task.
            dbHelper = new DBHelper(activity.getApplicationContext());
            db = dbHelper.getWritableDatabase();

            if (args[1]=="Send") {
                JSONArray Headers= new JSONArray();
                JSONArray Strings= new JSONArray();
                // Only orders with status 0 are sent, so postponed (3), in-flight (1) and sent (2)
                // orders are skipped.
                Cursor orders =db.rawQuery("SELECT ordersh._id,ordersh._date,ordersh.client,ordersh.address,ordersh.comment,clients.name,addresses.address from ordersh left join clients on ordersh.client=clients._id left join addresses on ordersh.address=addresses._id where status=0",  null,null);
                if (orders.getCount()<1){
                    orders.close();
                    return "Нет заказов для отправки.";
                }
                while (orders.moveToNext()) {
                    Cursor orderStr =db.rawQuery("SELECT orderID,product,qty,price from ordersd where orderID=?",  new String[]{orders.getString(0)});
                    // A header is added only for orders that have lines. Empty ready orders keep
                    // status 0 and are never sent.
                    if (orderStr.getCount() >0) {
                        JSONObject orderHead = new JSONObject();
                        try {
                            orderHead.put("_id", orders.getString(0));
                            orderHead.put("date", strToSQLDateStr(orders.getString(1)));
                            orderHead.put("client", orders.getString(2));
                            orderHead.put("address", orders.getString(3));
                            // Free-text fields are URL-encoded so the body stays ASCII for
                            // writeBytes. The date goes through strToSQLDateStr, and a date in any
                            // other format aborts the whole upload.
                            orderHead.put("comment", URLEncoder.encode(orders.getString(4), "UTF-8"));
                            orderHead.put("clientName", URLEncoder.encode(orders.getString(5), "UTF-8"));
                            orderHead.put("clientAddress", URLEncoder.encode(orders.getString(6), "UTF-8"));

                            orderHead.put("IMEI", android_id);
                            orderHead.put("email", URLEncoder.encode(email,"UTF-8"));
                        } catch (JSONException | UnsupportedEncodingException | ParseException e ) {
                                    orderStr.close();orders.close();
                                    return "Ошибка разбора.";
                            }
                                Headers.put(orderHead);
                    }
                    // Each line carries its orderID, so the server can match Strings entries to
                    // Headers without nesting.
                    while (orderStr.moveToNext()) {
                        JSONObject orderHead = new JSONObject();
                        try {
                            orderHead.put("orderID", orderStr.getString(0));
                            orderHead.put("product", orderStr.getString(1));
                            orderHead.put("qty", orderStr.getString(2));
                            orderHead.put("sum", orderStr.getString(3));
                        } catch (JSONException e) {
                                orderStr.close();orders.close();
                                return "Ошибка разбора.";
                                }
                                Strings.put(orderHead);
                    }
                    orderStr.close();
                }
                orders.close();

                // Every ready order was empty, so nothing is posted.
                if (Headers.length()==0){
                    return "Нет заказов для отправки.";
                }else {
                    String jsonString="";
                    JSONObject jsonobj = new JSONObject();
                    try {
                        jsonobj.put("Headers", Headers);
                        jsonobj.put("Strings", Strings);
                        jsonobj.put("_userID", "<USER_ID>");
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                    curStatusProcess=0;
                    jsonString=jsonobj.toString();

                    String html = GetInternetFile(args[0]+"saveOrders.php","Отправка заказов...",jsonString);
                    if (html.contains("Ошибка соединения с интернетом")) return html;

                    // The server answers with a JSON array of the order ids it accepted. Only
                    // those orders become status 2; the rest stay ready for the next send.
                    JSONArray response = new JSONArray();
                    try {
                        response = new JSONArray(html);
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                    ContentValues cv = new ContentValues();
                    int total = response.length();

                    Message = "Разбор отправленных заказов";
                    for (int i = 0; i < response.length(); i++) {
                        publishProgress(i * 100 / total, curStatusProcess * 100 / maxStatusProcess);
                        try {
                            cv.clear();
                            cv.put("_id", response.getString(i));
                            cv.put("status", "2");
                            db.update("ordersh", cv, "_id=?", new String[]{cv.getAsString("_id")});
                        } catch (JSONException e) {
                            return "Ошибка разбора.";
                        }
                    }
                    return "Заказы отправлены.";
                }
            }

            //ПОЛУЧЕНИЕ ДАННЫХ С СЕРВЕРА
            else {
                // An empty producers table means no catalogue was ever loaded, so both sync times
                // are blanked and everything is fetched in full.
                Cursor check =db.rawQuery("SELECT _id,name from producers", null,null);
                if (check.getCount()<1) {
                    lastProductsSyncTime="";
                    lastClientsSyncTime="";
                }
                check.close();

                //ОТМЕТКА ВРЕМЕНИ, СОХРАНЯЕМАЯ КАК ДАТА СИНХРОНИЗАЦИИ
                String serverTime = GetInternetFile(args[0]+"now.php","Получение ID","");
                // serverTime is taken before any table is read and is later stored as the sync
                // marker, so rows the server changes during the download still count as newer next
                // time.
                if (serverTime.contains("Ошибка соединения с интернетом")) return serverTime;

                //ПОЛУЧИМ ID УПРАВЛЯЮЩЕГО
                String html1 = GetInternetFile(args[0]+"id.php?IMEI="+android_id,"Получение ID","");
                // A reply other than "0" is the manager id for this device. In that case
                // client-scoped tables are filtered by manager, and clientID becomes "0".
                if (html1.contains("Ошибка соединения с интернетом")) return html1;

                if (!html1.equals("0")) {
                    managerID = html1;
                    clientID = "0";
                } else {
                        JSONObject jsonobj = new JSONObject();
                        try {
                            // Single quotes in the email are doubled so the value stays inside one
                            // quoted literal of the WHERE text sent to the server.
                            jsonobj.put("WH", "\"EMAIL\"='" + email.replace("'", "''") + "'");
                            jsonobj.put("Table", "EMAILS");
                            jsonobj.put("What", "*");
                            jsonobj.put("_userID", "<USER_ID>");
                        } catch (JSONException e) {
                            return "Ошибка разбора.";
                        }

                        curStatusProcess=0;
                        String html = GetInternetFile(args[0]+"getTable.php","Получение Контрагентов...",jsonobj.toString());
                        if (html.contains("Ошибка соединения с интернетом")) return html;

                        JSONArray response = new JSONArray();
                        try {
                            response = new JSONArray(html);
                        } catch (JSONException e) {
                            return "Ошибка разбора.";
                        }
                        ContentValues cv = new ContentValues();
                        int total = response.length();

                        Message = "Разбор справочника контрагентов";
                        clientID="0";
                        // The first matching row's CLIENT becomes the client id. With no match it
                        // stays "0", and the fallback client and address created later are used.
                        if (response.length()>0){
                            try {
                                clientID =response.getJSONObject(0).getString("CLIENT");
                            } catch (JSONException e) {
                                return "Ошибка разбора.";
                            }
                        }
                        // A cleared managerID makes every later filter use the client id branch.
                        managerID="";
                    }
                // A manager or client different from the one saved last time wipes all
                // client-scoped tables, forces a full client download and sets restart, so no rows
                // from the previous identity remain.
                if (!(managerID.equals(lastManagerID)&&clientID.equals(lastClientID))) {
                    restart=true;
                    lastClientsSyncTime="";
                    db.execSQL("delete from clients");
                    db.execSQL("delete from debits");
                    db.execSQL("delete from addresses");
                    db.execSQL("delete from discounts");
                    db.execSQL("delete from actions");
                    db.execSQL("delete from actpr");

                    if (activity != null) {
                        SharedPreferences savedPreferences = activity.getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor ed = savedPreferences.edit();
                        ed.putString("lastClientID", clientID);
                        ed.putString("lastManagerID", managerID);
                        ed.putString("clientID", clientID);
                        ed.putString("managerID", managerID);
                        ed.commit();
                    }
                }
                //ЗАГРУЗКА СПРАОЧНИКА ПОКУПАТЕЛЕЙ
                String where="";

                // For client-scoped tables the time filter starts with " and " because it is
                // appended to the identity condition. The product tables later use a bare
                // condition.
                if (!lastClientsSyncTime.isEmpty()) where=" and \"UPD\">'"+lastClientsSyncTime+"'";

                JSONObject jsonobj = new JSONObject();
                try {
                    // Each client-scoped request filters by MANAGER when a manager id exists,
                    // otherwise by the client's own id. The column names differ per table (IDD,
                    // IDCL, CLIENT).
                    if (managerID.isEmpty())
                        jsonobj.put("WH", "\"IDD\"='" + clientID + "'"+where);
                    else
                        jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'"+where);
                    jsonobj.put("Table", "CLIENTS");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            curStatusProcess=0;
            String html = GetInternetFile(args[0]+"getTable.php","Получение Контрагентов...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

            JSONArray response = new JSONArray();
            try {
                response = new JSONArray(html);
            } catch (JSONException e) {
                return "Ошибка разбора.";
            }
            ContentValues cv = new ContentValues();
            int total = response.length();

            Message = "Разбор справочника контрагентов";


            // Upsert by _id: update first, insert when no row matched. Names are upper-cased
            // because every search pattern is upper-cased too.
            for (int i = 0; i < response.length();i++) {
                publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                try {
                    cv.clear();
                    cv.put("_id", response.getJSONObject(i).getString("IDD"));
                    cv.put("name", response.getJSONObject(i).getString("NAME").toUpperCase());
                    cv.put("discount", response.getJSONObject(i).getString("DISCOUNT"));
                    cv.put("delivery", response.getJSONObject(i).getString("DELIVERY"));
                    int updCount = db.update("clients", cv, "_id=?"  , new String[]{ cv.getAsString("_id")});
                    if (updCount == 0) {
                        db.insert("clients", null, cv);
                    }
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                }
                // With no clients at all, a client "0" named after the organisation is inserted,
                // so a device without server-side clients can still build orders.
                check =db.rawQuery("SELECT _id,name from clients", null,null);
                if (check.getCount()<1) {
                    cv.clear();
                    cv.put("_id","0");
                    cv.put("name",orgName);
                    cv.put("discount","0");
                    cv.put("delivery","0");
                     db.insert("clients", null, cv);
                }
                check.close();
                db.rawQuery("CREATE INDEX IF NOT EXISTS cl_name ON clients (name ASC)",  null,null);
            //ЗАГРУЗКА СПРАОЧНИКА ДОЛГОВ ПОКУПАТЕЛЕЙ


                jsonobj = new JSONObject();
                try {
                    if (managerID.isEmpty())
                        jsonobj.put("WH", "\"IDD\"='" + clientID + "'"+where);
                    else
                        jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'"+where);
                    jsonobj.put("Table", "DEBITS");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                curStatusProcess++;
                html = GetInternetFile(args[0]+"getTable.php","Получение дебиторки...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор справочника дебиторки";


                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("_id", response.getJSONObject(i).getString("IDD"));
                        cv.put("debit", response.getJSONObject(i).getString("DEBIT"));
                        cv.put("prosr", response.getJSONObject(i).getString("PROSR"));
                        // The server's "t" becomes 1 (blocked). clientList marks such clients with
                        // "*".
                        cv.put("block", response.getJSONObject(i).getString("BLOCK").equals("t") ? 1 : 0);
                        int updCount = db.update("debits", cv, "_id=?"  , new String[]{ cv.getAsString("_id")});
                        if (updCount == 0) {
                            db.insert("debits", null, cv);
                        }
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }


                //ЗАГРУЗКА СПРАОЧНИКА СКИДОК

                jsonobj = new JSONObject();
                // Discounts have no primary key, so they are replaced per client. First the ids of
                // clients with changed discounts are fetched and all their rows deleted, then the
                // current rows are fetched with the same filter and inserted, leaving no
                // duplicates.
                try {
                    if (managerID.isEmpty())
                        jsonobj.put("WH", "\"IDCL\"='" + clientID + "'"+where);
                    else
                        jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'"+where);
                    jsonobj.put("Table", "DISCOUNTS");
                    jsonobj.put("What", "distinct \"IDCL\"");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


                curStatusProcess++;
                html = GetInternetFile(args[0]+"getTable.php","Получение скидок...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор скидок";



                for (int i = 0; i < response.length();i++) {
                    try {
                        db.delete("discounts","_id=?",new String[]{response.getJSONObject(i).getString("IDCL")});
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }

                jsonobj = new JSONObject();
                try {
                    if (managerID.isEmpty())
                        jsonobj.put("WH", "\"IDCL\"='" + clientID + "'"+where);
                    else
                        jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'"+where);
                    jsonobj.put("Table", "DISCOUNTS");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                html = GetInternetFile(args[0]+"getTable.php","Получение скидок...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();


                Message = "Разбор скидок";
                String Filter="";

                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("_id", response.getJSONObject(i).getString("IDCL"));
                        cv.put("producer", response.getJSONObject(i).getString("IDPR"));
                        cv.put("mark", response.getJSONObject(i).getString("IDM"));
                        cv.put("pricetype", response.getJSONObject(i).getString("PRICETYPE"));
                        cv.put("discount", response.getJSONObject(i).getString("DISCOUNT"));
                        cv.put("delivery", response.getJSONObject(i).getString("DELIVERY"));
                                db.insert("discounts", null, cv);

                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                db.rawQuery("CREATE INDEX IF NOT EXISTS cl_id ON discounts (_id ASC)",  null,null);
                db.rawQuery("CREATE INDEX IF NOT EXISTS pr_id ON discounts (producer ASC)",  null,null);

            //ЗАГРУЗКА СПРАОЧНИКА АКЦИЙ

            jsonobj = new JSONObject();
            // Actions are synced by document in three steps: delete documents changed since the
            // last sync, delete documents the server no longer lists, then insert the changed
            // documents' rows again.
            try {
                if (managerID.isEmpty())
                    jsonobj.put("WH", "\"CLIENT\"='" + clientID + "'"+where);
                else
                    jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'"+where);
                jsonobj.put("Table", "ACTIONS");
                jsonobj.put("What", "distinct \"DOC\"");
                jsonobj.put("_userID", "<USER_ID>");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }


            curStatusProcess++;
            html = GetInternetFile(args[0]+"getTable.php","Получение акций...",jsonobj.toString());
            if (html.contains("Ошибка соединения с интернетом")) return html;

            response = new JSONArray();
            try {
                response = new JSONArray(html);
            } catch (JSONException e) {
                return "Ошибка разбора.";
            }
            cv = new ContentValues();
            total = response.length();

            Message = "Разбор акций";



            for (int i = 0; i < response.length();i++) {
                try {
                        db.delete("actions","doc=?",new String[]{response.getJSONObject(i).getString("DOC")});
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
            }


            // This request has no time filter, so it returns every live document for this
            // identity. That full list drives the removal step below.
            jsonobj = new JSONObject();
            try {
                if (managerID.isEmpty())
                    jsonobj.put("WH", "\"CLIENT\"='" + clientID + "'");
                else
                    jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'");
                jsonobj.put("Table", "ACTIONS");
                jsonobj.put("What", "distinct \"DOC\"");
                jsonobj.put("_userID", "<USER_ID>");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }


            html = GetInternetFile(args[0]+"getTable.php","Получение акций...",jsonobj.toString());
            if (html.contains("Ошибка соединения с интернетом")) return html;

            response = new JSONArray();
            try {
                response = new JSONArray(html);
            } catch (JSONException e) {
                return "Ошибка разбора.";
            }
            cv = new ContentValues();
            total = response.length();

            Message = "Разбор акций";

                Filter="";
                for (int i = 0; i < response.length();i++) {
                try {
                    if (!Filter.isEmpty()) Filter+=",";
                    Filter +="'"+response.getJSONObject(i).getString("DOC")+"'";
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
            }
                // Removes local rows whose document is gone on the server. If the server lists
                // none, the list is empty; SQLite accepts an empty list, NOT IN () is true for
                // every row, and all rows are removed.
                db.execSQL("delete from actions where doc not in ("+Filter+")");



            jsonobj = new JSONObject();
            try {
                if (managerID.isEmpty())
                    jsonobj.put("WH", "\"CLIENT\"='" + clientID + "'"+where);
                else
                    jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'"+where);
                jsonobj.put("Table", "ACTIONS");
                jsonobj.put("What", "*");
                jsonobj.put("_userID", "<USER_ID>");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

                html = GetInternetFile(args[0]+"getTable.php","Получение акций...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
            try {
                response = new JSONArray(html);
            } catch (JSONException e) {
                return "Ошибка разбора.";
            }
                cv = new ContentValues();
                total = response.length();


            Message = "Разбор акций";



            for (int i = 0; i < response.length();i++) {
                publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                try {
                    cv.clear();
                    cv.put("client", response.getJSONObject(i).getString("CLIENT"));
                    cv.put("product", response.getJSONObject(i).getString("PRODUCT"));
                    cv.put("doc", response.getJSONObject(i).getString("DOC"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date inputDate = null;
                    try {
                        inputDate = simpleDateFormat.parse(response.getJSONObject(i).getString("BEFORE"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // BEFORE is stored as whole days since the epoch plus one. price() compares
                    // that value with today's day count using >=.
                    cv.put( "exp",Long.toString(inputDate.getTime()/1000/60/60/24+1));
                    cv.put("price", response.getJSONObject(i).getString("PRICE"));

                    db.insert("actions", null, cv);

                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }



            }
                db.rawQuery("CREATE INDEX IF NOT EXISTS cl_id ON actions (client ASC)",  null,null);
                db.rawQuery("CREATE INDEX IF NOT EXISTS pr_id ON actions (product ASC)",  null,null);


            //ЗАГРУЗКА СПРАОЧНИКА АКЦИЙ ПРОИЗВОДИТЕЛЕЙ
                jsonobj = new JSONObject();
                // Producer promotions (actpr) follow the same three-step document sync as actions.
                try {
                    if (managerID.isEmpty())
                        jsonobj.put("WH", "\"CLIENT\"='" + clientID + "'"+where);
                    else
                        jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'"+where);
                    jsonobj.put("Table", "ACT_PR");
                    jsonobj.put("What", "distinct \"DOC\"");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


                html = GetInternetFile(args[0]+"getTable.php","Получение акций...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор акций по производителям";



                for (int i = 0; i < response.length();i++) {
                    try {
                        db.delete("actpr","doc=?",new String[]{response.getJSONObject(i).getString("DOC")});
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }

                jsonobj = new JSONObject();
                try {
                    if (managerID.isEmpty())
                        jsonobj.put("WH", "\"CLIENT\"='" + clientID + "'");
                    else
                        jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'");
                    jsonobj.put("Table", "ACT_PR");
                    jsonobj.put("What", "distinct \"DOC\"");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


                curStatusProcess++;
                html = GetInternetFile(args[0]+"getTable.php","Получение акций производителей...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор акций";


                Filter="";
                for (int i = 0; i < response.length();i++) {
                    try {
                        if (!Filter.isEmpty()) Filter+=",";
                        Filter += "'" + response.getJSONObject(i).getString("DOC") + "'";
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                db.execSQL("delete from actpr where doc not in ("+Filter+")");

                jsonobj = new JSONObject();
                try {
                    if (managerID.isEmpty())
                        jsonobj.put("WH", "\"CLIENT\"='" + clientID + "'"+where);
                    else
                        jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'"+where);
                    jsonobj.put("Table", "ACT_PR");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

               html = GetInternetFile(args[0]+"getTable.php","Получение акций проиозводителей...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();


                Message = "Разбор акций проиозводителей";



                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("client", response.getJSONObject(i).getString("CLIENT"));
                        cv.put("producer", response.getJSONObject(i).getString("PRODUCER"));
                        cv.put("doc", response.getJSONObject(i).getString("DOC"));

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date inputDate = null;
                        try {
                            inputDate = simpleDateFormat.parse(response.getJSONObject(i).getString("BEFORE"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        cv.put( "exp",Long.toString(inputDate.getTime()/1000/60/60/24+1));
                        cv.put("pricetype", response.getJSONObject(i).getString("PRICETYPE"));
                        cv.put("discount", response.getJSONObject(i).getString("DISCOUNT"));

                        db.insert("actpr", null, cv);

                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }



                }
                db.rawQuery("CREATE INDEX IF NOT EXISTS cl_id ON actpr (client ASC)",  null,null);
                db.rawQuery("CREATE INDEX IF NOT EXISTS pr_id ON actpr (producer ASC)",  null,null);

            //ЗАГРУЗКА СПРАОЧНИКА АДРЕСОВ
                jsonobj = new JSONObject();
                // Addresses are upserted by _id with the same identity and time filter as clients.
                // Owner ids are upper-cased before saving.
                try {
                    if (managerID.isEmpty())
                        jsonobj.put("WH", "\"CLIENT\"='" + clientID + "'"+where);
                    else
                        jsonobj.put("WH", "\"MANAGER\"='" + managerID + "'"+where);
                    jsonobj.put("Table", "ADDRESSES");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                curStatusProcess++;
                html = GetInternetFile(args[0]+"getTable.php","Получение Адресов доставки...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;


                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор адресов доставки";


                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("_id",response.getJSONObject(i).getString("IDD"));
                        cv.put("client",response.getJSONObject(i).getString("CLIENT").toUpperCase());
                        cv.put("name",response.getJSONObject(i).getString("NAME"));
                        cv.put("address",response.getJSONObject(i).getString("ADDRESS"));
                        int updCount = db.update("addresses", cv, "_id=?"  , new String[]{ cv.getAsString("_id")});
                        if (updCount == 0) {
                            db.insert("addresses", null, cv);
                        }
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                // Pairs with the fallback client: with no addresses, a default address with id "0"
                // is created for client "0".
                check =db.rawQuery("SELECT _id,name from addresses", null,null);
                if (check.getCount()<1) {
                    cv.clear();
                    cv.put("_id","0");
                    cv.put("client","0");
                    cv.put("name","Основной");
                    cv.put("address","Основной адрес доставки");
                    db.insert("addresses", null, cv);
                }
                check.close();
                db.rawQuery("CREATE INDEX IF NOT EXISTS addresses_cl ON addresses (client ASC)",  null,null);

            //СОХРАНЯЕМ ДАТУ ПОСЛЕДНЕЙ УСПЕШНОЙ ВЫШЕПЕРЕЧИСЛЕННОЙ  ЗАГРУЗКИ

            if (activity != null) {
                // The client sync time is saved only after every client-scoped table succeeded.
                // Any earlier return skips this line, so those tables are fetched again from the
                // old marker.
                SharedPreferences savedPreferences = activity.getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor ed = savedPreferences.edit();
                ed.putString("lastClientsSyncTime", serverTime);
                ed.commit();
            }


            // Catalogue tables are shared across identities, so they are filtered only by update
            // time, and the condition is bare because nothing precedes it.
            if (!lastProductsSyncTime.isEmpty())
                where="\"UPD\">'"+lastProductsSyncTime+"'";
            else
                where="";

            //ЗАГРУЗКА СПРАОЧНИКА ПРОИИЗВОДИТЕЛЕЙ

            jsonobj = new JSONObject();
            // Producers are upserted by _id. An empty producers table is what triggers a full
            // reload at the start of the download.
            try {

                jsonobj.put("WH", where);

                jsonobj.put("Table", "PR");
                jsonobj.put("What", "*");
                jsonobj.put("_userID", "<USER_ID>");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }


                curStatusProcess++;

            html = GetInternetFile(args[0]+"getTable.php","Получение производителей...",jsonobj.toString());
            if (html.contains("Ошибка соединения с интернетом")) return html;

            response = new JSONArray();
            try {
                response = new JSONArray(html);
            } catch (JSONException e) {
                return "Ошибка разбора.";
            }
            cv = new ContentValues();
            total = response.length();

            Message = "Разбор справочника производителей";


            for (int i = 0; i < response.length();i++) {
            publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
             try {
                    cv.clear();
                    cv.put("_id",response.getJSONObject(i).getString("IDD"));
                    cv.put("name",response.getJSONObject(i).getString("NAME"));
                    int updCount = db.update("producers", cv, "_id=?"  , new String[]{ cv.getAsString("_id")});
                    if (updCount == 0) {
                        db.insert("producers", null, cv);
                     }
            } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
            }
                db.rawQuery("CREATE INDEX IF NOT EXISTS pr ON producers (_id ASC)",  null,null);

    //ЗАГРУЗКА СПРАОЧНИКА ГРУПП НОМЕНКЛАТУРЫ

                jsonobj = new JSONObject();
                // Groups keep parent id (idr), level and the good flag ("t" → 1); productList uses
                // all three to build the folder tree.
                try {

                    jsonobj.put("WH", where);

                    jsonobj.put("Table", "GROUPS");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


                curStatusProcess++;

                html = GetInternetFile(args[0]+"getTable.php","Получение групп...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор справочника групп";


                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("_id",response.getJSONObject(i).getString("IDD"));
                        cv.put("idr",response.getJSONObject(i).getString("IDR"));
                        cv.put("name",response.getJSONObject(i).getString("NAME"));
                        cv.put("level",response.getJSONObject(i).getString("LEVEL"));
                        cv.put("good",response.getJSONObject(i).getString("GOOD").equals("t") ? 1 : 0);
                        int updCount = db.update("groups", cv, "_id=?"  , new String[]{ cv.getAsString("_id")});
                        if (updCount == 0) {
                            db.insert("groups", null, cv);
                        }
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                db.rawQuery("CREATE INDEX IF NOT EXISTS gr ON groups (_id ASC)",  null,null);

                //ЗАГРУЗКА СПРАОЧНИКА НОМЕНКЛАТУРЫ

                jsonobj = new JSONObject();
                // Products are upserted by _id. mark links a product to mark-specific discount
                // rows through discounts_m in Products().
                try {

                    jsonobj.put("WH", where);

                    jsonobj.put("Table", "PRODUCTS");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                curStatusProcess++;

                html = GetInternetFile(args[0]+"getTable.php","Получение товаров...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор справочника номенклатуры";


                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("_id",response.getJSONObject(i).getString("IDD"));
                        cv.put("idr",response.getJSONObject(i).getString("IDR"));
                        cv.put("name",response.getJSONObject(i).getString("NAME"));
                        cv.put("art",response.getJSONObject(i).getString("ART"));
                        cv.put("ean",response.getJSONObject(i).getString("EAN"));
                        cv.put("producer",response.getJSONObject(i).getString("IDPR"));
                        cv.put("mark",response.getJSONObject(i).getString("IDM"));
                        int updCount = db.update("products", cv, "_id=?"  , new String[]{ cv.getAsString("_id")});
                        if (updCount == 0) {
                            db.insert("products", null, cv);
                        }
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                //ЗАГРУЗКА ОСТАТКОВ
                jsonobj = new JSONObject();
                // Stock rows are keyed by product id. A product without one never appears in the
                // catalogue, because Products() inner-joins stocks.
                try {

                    jsonobj.put("WH", where);

                    jsonobj.put("Table", "STOCKS");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


                curStatusProcess++;

                html = GetInternetFile(args[0]+"getTable.php","Получение остатков...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор остатков";


                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("_id",response.getJSONObject(i).getString("PRODUCT"));
                        cv.put("stock",response.getJSONObject(i).getString("STOCK"));
                        cv.put("pack",response.getJSONObject(i).getString("PACK"));
                        int updCount = db.update("stocks", cv, "_id=?"  , new String[]{ cv.getAsString("_id")});
                        if (updCount == 0) {
                            db.insert("stocks", null, cv);
                        }
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                db.rawQuery("CREATE INDEX IF NOT EXISTS _id ON stocks (_id ASC)",  null,null);

                //ЗАГРУЗКА ЦЕН
                jsonobj = new JSONObject();
                // Keeps two base prices per product. price() takes kropt for price type 3 and opt
                // otherwise.
                try {

                    jsonobj.put("WH", where);

                    jsonobj.put("Table", "PRICE");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                curStatusProcess++;

                html = GetInternetFile(args[0]+"getTable.php","Получение цен...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор цен";


                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("_id",response.getJSONObject(i).getString("PRODUCT"));
                        cv.put("opt",response.getJSONObject(i).getString("Opt"));
                        cv.put("kropt",response.getJSONObject(i).getString("KROpt"));
                        int updCount = db.update("price", cv, "_id=?"  , new String[]{ cv.getAsString("_id")});
                        if (updCount == 0) {
                            db.insert("price", null, cv);
                        }
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                db.rawQuery("CREATE INDEX IF NOT EXISTS _id ON price (_id ASC)",  null,null);
            //ЗАГРУЗКА РАСПРОДАЖ

                jsonobj = new JSONObject();
                // Sales (raspr) use the same three-step document sync, except that the full
                // document list is requested with an empty filter.
                try {

                    jsonobj.put("WH", where);

                    jsonobj.put("Table", "RASPR");
                    jsonobj.put("What", "distinct \"DOC\"");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            curStatusProcess++;

            html = GetInternetFile(args[0]+"getTable.php","Получение распродаж...",jsonobj.toString());
            if (html.contains("Ошибка соединения с интернетом")) return html;

            response = new JSONArray();
            try {
                response = new JSONArray(html);
            } catch (JSONException e) {
                return "Ошибка разбора.";
            }
            cv = new ContentValues();
            total = response.length();

            Message = "Разбор распродаж";



            for (int i = 0; i < response.length();i++) {
                try {
                    db.delete("raspr","doc=?",new String[]{response.getJSONObject(i).getString("DOC")});
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
            }
                Filter="";
                jsonobj = new JSONObject();
                try {

                    // An empty filter asks for every sale document, so this list is the complete
                    // set of live documents.
                    jsonobj.put("WH", "");

                    jsonobj.put("Table", "RASPR");
                    jsonobj.put("What", "distinct \"DOC\"");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


                html = GetInternetFile(args[0]+"getTable.php","Получение распродажи...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор распродажи";



                for (int i = 0; i < response.length();i++) {
                    try {
                        if (!Filter.isEmpty()) Filter+=",";
                        Filter +="'"+response.getJSONObject(i).getString("DOC")+"'";
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
            db.execSQL("delete from raspr where doc not in ("+Filter+")");

            jsonobj = new JSONObject();
            try {

                jsonobj.put("WH", where);

                jsonobj.put("Table", "RASPR");
                jsonobj.put("What", "*");
                jsonobj.put("_userID", "<USER_ID>");
            } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                html = GetInternetFile(args[0]+"getTable.php","Получение распродажи...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор распродажи";



                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("_id",response.getJSONObject(i).getString("PRODUCT"));
                        cv.put("doc", response.getJSONObject(i).getString("DOC"));
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date inputDate = null;
                        try {
                            inputDate = simpleDateFormat.parse(response.getJSONObject(i).getString("BEFORE"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        cv.put( "exp",Long.toString(inputDate.getTime()/1000/60/60/24+1));
                        cv.put("price",response.getJSONObject(i).getString("PRICE"));
                        db.insert("raspr", null, cv);

                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                db.rawQuery("CREATE INDEX IF NOT EXISTS _id ON raspr (_id ASC)",  null,null);
            //ЗАГРУЗКА СНИЖЕНИЯ ЦЕНЫ
                jsonobj = new JSONObject();
                // Price reductions (pricedown) repeat the sale sync: delete changed documents,
                // remove unlisted ones, insert changed rows.
                try {

                    jsonobj.put("WH", where);

                    jsonobj.put("Table", "PriceDown");
                    jsonobj.put("What", "distinct \"DOC\"");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                curStatusProcess++;

                html = GetInternetFile(args[0]+"getTable.php","Получение снижения цены...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор снижения цены";



                for (int i = 0; i < response.length();i++) {
                    try {
                        db.delete("pricedown","doc=?",new String[]{response.getJSONObject(i).getString("DOC")});
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                Filter="";
                jsonobj = new JSONObject();
                try {

                    jsonobj.put("WH", "");

                    jsonobj.put("Table", "PriceDown");
                    jsonobj.put("What", "distinct \"DOC\"");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


                html = GetInternetFile(args[0]+"getTable.php","Получение  снижения цены...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор снижения цены";

                for (int i = 0; i < response.length();i++) {
                    try {
                        if (!Filter.isEmpty()) Filter+=",";
                        Filter +="'"+response.getJSONObject(i).getString("DOC")+"'";
                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                db.execSQL("delete from pricedown where doc not in ("+Filter+")");

                jsonobj = new JSONObject();
                try {

                    jsonobj.put("WH", where);

                    jsonobj.put("Table", "PriceDown");
                    jsonobj.put("What", "*");
                    jsonobj.put("_userID", "<USER_ID>");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                html = GetInternetFile(args[0]+"getTable.php","Получение Снижения цены...",jsonobj.toString());
                if (html.contains("Ошибка соединения с интернетом")) return html;

                response = new JSONArray();
                try {
                    response = new JSONArray(html);
                } catch (JSONException e) {
                    return "Ошибка разбора.";
                }
                cv = new ContentValues();
                total = response.length();

                Message = "Разбор снижения цены";



                for (int i = 0; i < response.length();i++) {
                    publishProgress(i*100/total,curStatusProcess*100/maxStatusProcess);
                    try {
                        cv.clear();
                        cv.put("_id",response.getJSONObject(i).getString("PRODUCT"));
                        cv.put("doc", response.getJSONObject(i).getString("DOC"));
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date inputDate = null;
                        try {
                            inputDate = simpleDateFormat.parse(response.getJSONObject(i).getString("BEFORE"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        cv.put( "exp",Long.toString(inputDate.getTime()/1000/60/60/24+1));
                        cv.put("price",response.getJSONObject(i).getString("PRICE"));
                        db.insert("pricedown", null, cv);

                    } catch (JSONException e) {
                        return "Ошибка разбора.";
                    }
                }
                db.rawQuery("CREATE INDEX IF NOT EXISTS _id ON pricedown (_id ASC)",  null,null);


            //СОЗДАНИЕ ИНДЕКСОВ
                db.rawQuery("CREATE INDEX IF NOT EXISTS pr_name ON products (name ASC)",  null,null);
                db.rawQuery("CREATE INDEX IF NOT EXISTS pr_art ON products (art ASC)",  null,null);
                db.rawQuery("CREATE INDEX IF NOT EXISTS prod_id ON products (producer ASC)",  null,null);
                db.rawQuery("CREATE INDEX IF NOT EXISTS idr ON products (idr ASC)",  null,null);
                // Closing here ends the task's own connection. onPostExecute closes the helper
                // again, which the helper tolerates.
                dbHelper.close();
                if (activity != null) {
                    SharedPreferences savedPreferences = activity.getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor ed = savedPreferences.edit();
                    // The product sync time is saved last, so a failure in any catalogue table
                    // leaves it unchanged and the next run repeats that increment.
                    ed.putString("lastProductsSyncTime", serverTime);
                    ed.commit();
                }

            outMessage="Загрузка завершена.";
        }
            return  outMessage;
     }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] drives the main bar and the left percentage; progress[1] drives the
            // secondary bar and the overall stage percentage.
            if (activity != null) {
                ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBar);
                pb.setProgress(progress[0]);
                pb.setSecondaryProgress(progress[1]);
                TextView tv =(TextView) activity.findViewById(R.id.progressTxt);
                tv.setText(Message);
                tv =(TextView) activity.findViewById(R.id.persent1);
                TextView tv2 =(TextView) activity.findViewById(R.id.persent2);
                tv2.setText( Integer.toString(progress[1])+"%");
                // A negative value comes from an unknown content length. The bar switches to
                // indeterminate and the label shows the magnitude instead of a percentage.
                if (progress[0]<0){
                    tv.setText( Integer.toString(-progress[0])+" bytes");
                    pb.setIndeterminate(true);
                }else{
                    tv.setText( Integer.toString(progress[0])+"%");
                    pb.setIndeterminate(false);
                }
            }

       }

        @Override
        protected void onPostExecute(String result) {
            // Also closes the helper when the task returned early, before its own close call ran.
            if (dbHelper != null) dbHelper.close();
            if (activity != null) {
                ((LinearLayout) activity.findViewById(R.id.progressDLG)).setVisibility(View.GONE);
                // After an identity change the activity is recreated, so every screen starts again
                // from the freshly downloaded client data. Otherwise the result is shown and the
                // current screen redrawn.
                if (restart)
            activity.recreate();
                else {
                    Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_LONG).show();
                    activity.setView();
                }

            }

        }
    }


    /**
     * One catalogue row. An empty code marks a group folder rather than a product; cnt is the
     * quantity in the open order; isAct is the flag from price() (0, 1 or 2).
     */
    public class ProductItem {
        String _id;
        String code;
        String name;
        String pack;
        String stock;
        float price;
        String producer;
        int cnt;
        int isAct;
        String actionText;

        ProductItem(String id,String code,String name,String pack,String stock,float price,String producer,int cnt,int isAct,String actionText){
            _id=id;
            this.code=code;
            this.name=name;
            this.pack=pack;
            this.stock=stock;
            this.price=price;
            this.producer=producer;
            this.cnt=cnt;
            this.isAct=isAct;
            this.actionText=actionText;
        }
    }
    /**
     * Binds the catalogue rows to the products layout. Folder rows and product rows share that
     * layout and differ only in which parts are visible.
     */
    public class ProductAdapter extends BaseAdapter {

        ArrayList<ProductItem> pr_data = new ArrayList<ProductItem>();
        Context ctx;

        public ProductAdapter(Context context, ArrayList<ProductItem> data) {
            if (data != null) {
                pr_data = data;
             }
            ctx = context;
        }

        // кол-во элементов
        @Override
        public int getCount() {
            return pr_data.size();
        }

        // элемент по позиции
        @Override
        public Object getItem(int position) {
            return pr_data.get(position);
        }

        // id по позиции
        @Override
        public long getItemId(int position) {
            return position;
        }

        // пункт списка
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // если передан не пустой view, используем его
            LayoutInflater lInflater = LayoutInflater.from(ctx);
            // A recycled view is reused, so every branch below sets visibility and colours
            // explicitly; otherwise a recycled row would keep the previous row's look.
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(R.layout.products, parent, false);

            }
            TextView code= (TextView) view.findViewById(R.id._code);
            TextView name= (TextView) view.findViewById(R.id._name);
            TextView pack= (TextView) view.findViewById(R.id.pack);
            TextView stock= (TextView) view.findViewById(R.id.stock);
            TextView price= (TextView) view.findViewById(R.id.price);
            TextView producer= (TextView) view.findViewById(R.id.producer);
            TextView cnt= (TextView) view.findViewById(R.id.cnt);
            final LinearLayout details =(LinearLayout) view.findViewById(R.id.details);
            final ImageView img =(ImageView) view.findViewById(R.id.folderIcon);

            // Folders hide price details and quantity and show the folder icon instead.
            if (pr_data.get(position).code.equals("")) {
                details.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                cnt.setVisibility(View.GONE);
            }else{
                details.setVisibility(View.VISIBLE);
                img.setVisibility(View.GONE);
                cnt.setVisibility(View.VISIBLE);
            }

            LinearLayout LL=(LinearLayout) view.findViewById(R.id.LL1);

            code.setText(pr_data.get(position).code);
            name.setText(pr_data.get(position).name);
            pack.setText(pr_data.get(position).pack);
            stock.setText(pr_data.get(position).stock);
            price.setText(new DecimalFormat("###,##0.00").format(pr_data.get(position).price));
            producer.setText(pr_data.get(position).producer);
            cnt.setText( inttostr(pr_data.get(position).cnt));



            // The row view is tagged with the item id.
            ItemTag ID = new ItemTag();
            ID.tag =  pr_data.get(position)._id;
            view.setTag(ID);

            // Rows with a quantity in the order are highlighted; all others are reset to
            // transparent.
            if (pr_data.get(position).cnt!=0) LL.setBackgroundColor(Color.parseColor("#AAFFAA")); else LL.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            // The code cell shows the promotion flag: one colour for 1, transparent for 0, a third
            // colour for 2.
            if (pr_data.get(position).isAct==1) code.setBackgroundColor(Color.parseColor("#FFFD6614"));  else
                if (pr_data.get(position).isAct==0) code.setBackgroundColor(Color.parseColor("#00FFFFFF"));  else
                    code.setBackgroundColor(Color.parseColor("#FF777777"));
            return view;
        }


    }
    /**
     * One row type for three lists. For clients code is the id and dolg and prosr are debt and
     * overdue text; for addresses code is the name and name is the address; for orders code is the
     * comment and dolg is the total.
     */
    public class ClientItem {
        String _id;
        String code;
        String name;
        String dolg;
        String prosr;
        ClientItem(String id,String code,String name,String dolg,String prosr){
         _id=id;
         this.code=code;
         this.name=name;
         this.dolg=dolg;
         this.prosr=prosr;
        }
    }
    /**
     * Binds client, address and order rows to the clients layout.
     */
    public class ClientAdapter extends BaseAdapter {

          ArrayList<ClientItem> data = new ArrayList<ClientItem>();
            Context ctx;

            public ClientAdapter(Context context, ArrayList<ClientItem> data1) {
                if (data1 != null) {
                    data = data1;
                }
                ctx = context;
            }

            // кол-во элементов
            @Override
            public int getCount() {
                return data.size();
            }

            // элемент по позиции
            @Override
            public Object getItem(int position) {
                return data.get(position);
            }

            // id по позиции
            @Override
            public long getItemId(int position) {
                return position;
            }

            // пункт списка
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // если передан не пустой view, используем его
                LayoutInflater lInflater = LayoutInflater.from(ctx);
                View view = convertView;

                // Recycled views are reused, and every field and the background below is reset for
                // each position.
                if (view == null) {
                    view = lInflater.inflate(R.layout.clients, parent, false);

                }

            TextView code= (TextView) view.findViewById(R.id._code);
                TextView name= (TextView) view.findViewById(R.id._name);
                TextView dolg= (TextView) view.findViewById(R.id._dolg);
                TextView prosr= (TextView) view.findViewById(R.id._prosr);

                LinearLayout LL =(LinearLayout) view.findViewById(R.id.ll1);
                code.setText(data.get(position).code);
                name.setText(data.get(position).name);
                dolg.setText(data.get(position).dolg);
                prosr.setText(data.get(position).prosr);



                ItemTag ID = new ItemTag();
                ID.tag =  data.get(position)._id;
                view.setTag(ID);

                // The "*" added by clientList marks a blocked client and tints the row. Any other
                // name containing "*" is tinted the same way.
                if (data.get(position).name.contains("*")) LL.setBackgroundColor(Color.parseColor("#FFAAAA")); else LL.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                return view;


            }
        }
    /**
     * Holder for the row id stored as a view tag by both adapters.
     */
    static class ItemTag {
         String tag;
    }

    static class ProductTag {
        String tag;
    }


    /**
     * Owns the local schema. Changing the version number passed to the superclass makes onUpgrade
     * drop and recreate every table.
     */
    public static class DBHelper extends SQLiteOpenHelper {
        private static Context myContext; //Объявляем контекст
        public DBHelper(Context context) {
            super(context, "myDB", null, 33);
            this.myContext = context;
                   }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Reference tables keyed by server id. The download fills them by update-then-insert
            // on _id.
            db.execSQL("create table groups (_id int primary key ASC, idr text, level int, name text,good int);");
            db.execSQL("create table products (_id int primary key ASC, idr int, art int, name text, ean text,producer int,mark int);");
            db.execSQL("create table producers (_id int primary key ASC, name text);");
            db.execSQL("create table stocks (_id int primary key ASC,stock int,pack int);");
            db.execSQL("create table price (_id int primary key ASC, opt real,kropt real);");
            db.execSQL("create table clients (_id int primary key ASC, name text, code text,discount real,delivery real);");
            db.execSQL("create table debits (_id int primary key ASC, debit real,prosr real, block int);");
            // No primary key: a client can have many rows per producer and mark, which the
            // download replaces per client.
            db.execSQL("create table discounts (_id int, producer int,mark int,pricetype int, discount real,delivery real);");
            db.execSQL("create table raspr (_id int primary key ASC, price real, exp int,doc int);");
            db.execSQL("create table pricedown (_id int primary key ASC, price real, exp int,doc int);");
            db.execSQL("create table actions (client int,product int,doc int, price real, exp int);");
            db.execSQL("create table actpr (client int,producer int,doc int,pricetype int, discount real, exp int);");
            db.execSQL("create table addresses (_id int primary key ASC,name text, client int, address text);");
            // Order headers. The local AUTOINCREMENT id is also the id sent to the server and
            // returned on acceptance.
            db.execSQL("create table ordersh (_id INTEGER PRIMARY KEY AUTOINCREMENT,status int,_date text, client int, address int, comment text);");
            // Order lines. price holds the line total, which every order sum adds up.
            db.execSQL("create table ordersd (_id INTEGER PRIMARY KEY AUTOINCREMENT,orderID INTEGER, product int, qty int, price real);");
         }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops every table, including unsent orders, then rebuilds the
            // empty schema.
            if (oldVersion != newVersion) {
                Cursor c = db.rawQuery("select * from sqlite_master where type = 'table'", null);
                while (c.moveToNext()) {
                    // Column 1 of sqlite_master is the table name.
                    String tableName = c.getString(1);
                    // The platform's metadata and sequence tables are left alone; every other
                    // table is dropped.
                    if (!tableName.equals("android_metadata") &
                            !tableName.equals("sqlite_sequence"))
                    {db.execSQL("DROP TABLE IF EXISTS " + tableName);}
                }

                // Recreates the current schema on the same connection, inside the upgrade.
                onCreate(db);
            }
        }
    }

}
