/*
 * UI tests for browsing and order editing in MainActivity, run under the ru locale after a full
 * download in setUp. The screens go from clients to addresses, then to a client's orders, then
 * into one order's product folders. The test follows the activity's mode field and the ListView
 * adapter. Helpers render adapter items as "code|name", tap rows by substring, type into a field
 * and wait out the search timer, press Back, and query the app's database. These let each test
 * walk the screens the way a user would and check the SQLite rows that result.
 */
package ru.quademex.himbyttorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class OrderTest {
    private ShopServer shop;
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        shop = new ShopServer(0, "stubs/shop.sql");
        System.setProperty("shop.url", "http://127.0.0.1:" + shop.port() + "/android21/");
        app = Shop.registered("device-m7", "rep@client.example");
        Shop.load(app.get(), R.id.load);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("shop.url");
        shop.stop();
    }

    private MainActivity a() {
        return app.get();
    }

    private ListView list() {
        return (ListView) a().findViewById(R.id.listView1);
    }

    /**
     * Every adapter item is assumed to be a ClientItem or a ProductItem; any other item type fails
     * the cast.
     */
    private static String nameOf(Object item) {
        return item instanceof MainActivity.ClientItem ? ((MainActivity.ClientItem) item).code + "|" + ((MainActivity.ClientItem) item).name
                : ((MainActivity.ProductItem) item).code + "|" + ((MainActivity.ProductItem) item).name;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) names.add(nameOf(list().getAdapter().getItem(i)));
        return names;
    }

    /**
     * Builds a fresh row view with a null convertView. A name that is not in the list gives index
     * -1, and getView fails.
     */
    private View row(String name) {
        int i = names().indexOf(name);
        return list().getAdapter().getView(i, null, list());
    }

    /**
     * The first row whose text contains the prefix is clicked. Idling the main looper then runs
     * whatever the click posted. If nothing matches, the error lists the rows that were on screen.
     */
    private void tap(String namePrefix) {
        List<String> names = names();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).contains(namePrefix)) {
                list().performItemClick(row(names.get(i)), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(namePrefix + " not in " + names);
    }

    private String text(int id) {
        return ((TextView) a().findViewById(id)).getText().toString();
    }

    private void type(int id, String text) throws InterruptedException {
        ((TextView) a().findViewById(id)).setText(text);
        // The sleep is in real time. After 800 ms the 500 ms search timer has fired, and idle()
        // then runs the filtering it posted.
        Thread.sleep(800);//таймер поиска (500 мс)
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        a().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String column(String sql) {
        return Shop.column(a().db, sql);
    }

    private void openNewOrder() {
        tap("ООО АЛЬФА");
        tap("СКЛАД");
        tap("Новый заказ");
    }

    /**
     * Sets the quantity field and sends a key to it directly. ENTER writes the quantity, while
     * BACK closes the panel without writing, as the quantity test shows.
     */
    private void enterQuantity(String qty, int key) {
        TextView cnt = (TextView) a().findViewById(R.id.selCnt);
        cnt.setText(qty);
        cnt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    /**
     * Rows with an empty code, which are folders, are skipped. Dates in the promotion text become
     * "D" so the expected list does not depend on today's date.
     */
    private List<String> prices() {
        List<String> prices = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            MainActivity.ProductItem p = (MainActivity.ProductItem) list().getAdapter().getItem(i);
            if (!p.code.isEmpty()) prices.add(p._id + "=" + p.price + " " + p.actionText.replaceAll("\\d\\d\\.\\d\\d\\.\\d{4}", "D"));
        }
        return prices;
    }

    @Test
    public void clientsAddressesAndOrdersListsWithSearchAndBack() throws Exception {
        // A status-2 order with one line worth 170 should show as "(Отправлен)" with sum "170,00"
        // on the orders screen.
        a().db.execSQL("insert into ordersh (_id,status,_date,client,address,comment) values (7,2,'01.12.2026 10:00:00',101,201,'')");
        a().db.execSQL("insert into ordersd (orderID,product,qty,price) values (7,1001,2,170)");
        // Client 102 is listed with a leading "*", a pink background and its debt. Client 101 has
        // its debt field left empty.
        assertEquals(List.of("102|*ИП БЕТА", "101|ООО АЛЬФА"), names());
        View blocked = row("102|*ИП БЕТА");
        assertEquals(0xFFFFAAAA, ((ColorDrawable) blocked.findViewById(R.id.ll1).getBackground()).getColor());
        assertEquals("2 500,00/700,00", (((TextView) blocked.findViewById(R.id._dolg)).getText() + "/"
                + ((TextView) blocked.findViewById(R.id._prosr)).getText()).replace('\u00a0', ' '));
        assertEquals("", ((TextView) row("101|ООО АЛЬФА").findViewById(R.id._dolg)).getText().toString());
        type(R.id.searchText, "АЛЬ");
        assertEquals(List.of("101|ООО АЛЬФА"), names());

        tap("ООО АЛЬФА");
        assertEquals("ООО АЛЬФА", text(R.id.clientName));
        assertEquals(List.of("МАГАЗИН|пр. Мира, 5", "СКЛАД|ул. Ленина, 1"), names());
        type(R.id.searchText, "СКЛ");
        assertEquals(List.of("СКЛАД|ул. Ленина, 1"), names());
        // The search field is emptied before Back so that the clients list returns unfiltered.
        type(R.id.searchText, "");
        back();
        assertEquals(List.of("102|*ИП БЕТА", "101|ООО АЛЬФА"), names());

        tap("ООО АЛЬФА");
        tap("СКЛАД");
        assertEquals("ул. Ленина, 1", text(R.id.address));
        assertEquals(List.of("|Новый заказ", "|Заказ №7 от 01.12.2026 10:00:00 (Отправлен)"), names());
        assertEquals("170,00", ((TextView) row(names().get(1)).findViewById(R.id._dolg)).getText().toString());
        back();
        assertEquals("Clients", a().mode);
    }

    @Test
    public void catalogueGroupsSearchOnlyOrderedAndBack() throws Exception {
        openNewOrder();
        // Tapping "Новый заказ" already inserts an order header with status 0 for client 101 and
        // address 201, the СКЛАД address.
        assertEquals("1", column("select count(*) from ordersh where client=101 and address=201 and status=0"));
        assertEquals(List.of("|БЫТОВАЯ ХИМИЯ", "|ХОЗТОВАРЫ"), names());
        tap("БЫТОВАЯ ХИМИЯ");
        assertEquals(List.of("|СТИРКА", "|УБОРКА", "5001|ПОРОШОК АВТОМАТ 3КГ", "5009|ПОРОШОК АВТОМАТ 3КГ УЦЕНКА"), names());
        tap("СТИРКА");
        assertEquals("БЫТОВАЯ ХИМИЯ | СТИРКА", text(R.id.folderName));
        assertEquals(List.of("5003|ГЕЛЬ ДЛЯ СТИРКИ 1Л", "5004|КОНДИЦИОНЕР 2Л"), names());
        // Clicking the folder title goes up one level, back to the parent group.
        a().findViewById(R.id.fnamell).performClick();
        assertEquals("БЫТОВАЯ ХИМИЯ", text(R.id.folderName));

        type(R.id.searchText, "СРЕ");
        assertEquals(List.of("5005|СРЕДСТВО ДЛЯ ПОЛА", "5006|СРЕДСТВО ДЛЯ СТЕКОЛ"), names());
        tap("СРЕДСТВО ДЛЯ ПОЛА");
        enterQuantity("2", KeyEvent.KEYCODE_ENTER);
        // The first click of toggleButton lists only products already in the order, and the second
        // click restores the full list.
        a().findViewById(R.id.toggleButton).performClick();
        assertEquals(List.of("5005|СРЕДСТВО ДЛЯ ПОЛА"), names());
        a().findViewById(R.id.toggleButton).performClick();

        // The first Back clears the search and returns to the group's folder list. Later presses
        // climb to the top groups and then to Orders, where the new order is marked ready because
        // it now has a line.
        back();
        assertEquals("", text(R.id.searchText));
        assertEquals("|СТИРКА", names().get(0));
        back();
        assertEquals(List.of("|БЫТОВАЯ ХИМИЯ", "|ХОЗТОВАРЫ"), names());
        back();
        assertEquals("Orders", a().mode);
        assertTrue(names().get(1).endsWith("(Готов к отправке)"));
    }

    @Test
    public void pricesFollowEachRule() throws Exception {
        openNewOrder();
        tap("БЫТОВАЯ ХИМИЯ");
        List<String> prices = prices();
        tap("СТИРКА");
        prices.addAll(prices());
        a().findViewById(R.id.fnamell).performClick();
        tap("УБОРКА");
        prices.addAll(prices());
        back();
        back();
        tap("ХОЗТОВАРЫ");
        prices.addAll(prices());
        assertEquals(List.of("1001=85.0 Акция! (до D)", "900000001=60.0 C истекающим сроком годности!!!",
                "1003=162.0 Акция (пр., до D)", "1004=99.9 Лови момент! (до D)",
                "1007=25.2 ", "1005=38.76 Цена снижена! (до D)", "1006=63.0 ", "1008=116.28 "), prices);

        // After this update, product 1001 drops from its promotional 85.0 to 81.0 with no
        // promotion text. The folder is reopened so that the prices are read again.
        a().db.execSQL("update actions set exp=1");
        back();
        tap("БЫТОВАЯ ХИМИЯ");
        assertEquals("1001=81.0 ", prices().get(0));
    }

    @Test
    public void quantityWritesChangesAndRemovesTheOrderLine() throws Exception {
        openNewOrder();
        tap("БЫТОВАЯ ХИМИЯ");
        tap("5001|ПОРОШОК");
        assertEquals(View.VISIBLE, a().findViewById(R.id.selectedLL).getVisibility());
        // Tapping a product opens the selection panel with its price, stock, pack size and
        // producer.
        assertEquals("85,00/Остаток: 40 шт./4 шт/кор./ХИМПРОМ", text(R.id.selPrice) + "/" + text(R.id.selStock) + "/"
                + text(R.id.selPack) + "/" + text(R.id.selProd));
        enterQuantity("3", KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, a().findViewById(R.id.selectedLL).getVisibility());
        // The stored price is the line total: 3 × 85 = 255.0, and later 5 × 85 = 425.0. The order
        // sum shows the same amount.
        assertEquals("3/255.0", column("select qty||'/'||price from ordersd"));
        assertEquals("255,00", text(R.id.orderSum));
        assertEquals("3", ((TextView) row("5001|ПОРОШОК АВТОМАТ 3КГ").findViewById(R.id.cnt)).getText().toString());

        tap("5001|ПОРОШОК");
        enterQuantity("5", KeyEvent.KEYCODE_ENTER);
        assertEquals("5/425.0", column("select qty||'/'||price from ordersd"));
        tap("5001|ПОРОШОК");
        enterQuantity("9", KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, a().findViewById(R.id.selectedLL).getVisibility());
        assertEquals("5/425.0", column("select qty||'/'||price from ordersd"));
        tap("5001|ПОРОШОК");
        // A quantity of 0 deletes the order line, and the sum drops to "0,00".
        enterQuantity("0", KeyEvent.KEYCODE_ENTER);
        assertEquals("", column("select qty from ordersd"));
        assertEquals("0,00", text(R.id.orderSum));
    }

    @Test
    public void commentPostponeAndCloseOrder() throws Exception {
        openNewOrder();
        String order = column("select max(_id) from ordersh");
        // toggleButton3 opens the comment panel. The comment is written to ordersh when focus
        // leaves the field, so focus is moved to searchText before checking.
        a().findViewById(R.id.toggleButton3).performClick();
        assertEquals(View.VISIBLE, a().findViewById(R.id.primLL).getVisibility());
        a().findViewById(R.id.orderComment).requestFocus();
        ((TextView) a().findViewById(R.id.orderComment)).setText("после обеда");
        a().findViewById(R.id.searchText).requestFocus();
        assertEquals("после обеда", column("select comment from ordersh where _id=" + order));
        // toggleButton2 switches the order's status between 0 and 3.
        a().findViewById(R.id.toggleButton2).performClick();
        assertEquals("3", column("select status from ordersh where _id=" + order));
        a().findViewById(R.id.toggleButton2).performClick();
        assertEquals("0", column("select status from ordersh where _id=" + order));
        a().findViewById(R.id.closeOrder).performClick();
        assertEquals("Orders", a().mode);
        assertEquals(View.GONE, a().findViewById(R.id.order).getVisibility());
    }

    @Test
    public void deleteSentOrdersKeepsTheOthers() {
        a().db.execSQL("insert into ordersh (_id,status,_date,client,address,comment) values (1,2,'01.12.2026 10:00:00',101,201,''),"
                + "(2,0,'01.12.2026 11:00:00',101,201,''),(3,3,'01.12.2026 12:00:00',101,201,'')");
        a().db.execSQL("insert into ordersd (orderID,product,qty,price) values (1,1001,1,85),(2,1001,2,170),(3,1008,1,116.28)");
        // Deleting orders removes only status-2 headers and their lines. Orders with status 0 and
        // 3 stay, and context item 5 does the same.
        shadowOf(a()).clickMenuItem(R.id.delOrders);
        assertEquals("2,3", column("select _id from ordersh order by _id"));
        assertEquals("2,3", column("select orderID from ordersd order by orderID"));
        a().db.execSQL("update ordersh set status=2 where _id=3");
        a().onContextItemSelected(new RoboMenuItem(5));
        assertEquals("2", column("select _id from ordersh"));
    }

    @Test
    public void backOnClientsClosesTheAppUnlessADownloadRuns() throws Exception {
        // Back on the clients screen does not close the app while LoadTask is running, but it does
        // once the task has finished.
        shadowOf(a()).clickMenuItem(R.id.load);
        back();
        assertFalse(a().isFinishing());
        Tasks.await(a().LoadTask);
        back();
        assertTrue(a().isFinishing());
    }

    @Test
    public void turningTheScreenKeepsTheOrderAndARunningDownload() throws Exception {
        openNewOrder();
        tap("БЫТОВАЯ ХИМИЯ");
        tap("СТИРКА");
        String order = column("select max(_id) from ordersh");
        // Recreating the activity keeps the mode, the current order, client, address and folder.
        app.recreate();
        assertEquals("Order", a().mode);
        assertEquals(order, a().CurrentOrder.toString());
        assertEquals("101/201", a().CurrentClient + "/" + a().CurrentAddress);
        assertEquals("БЫТОВАЯ ХИМИЯ | СТИРКА", text(R.id.folderName));
        assertEquals(List.of("5003|ГЕЛЬ ДЛЯ СТИРКИ 1Л", "5004|КОНДИЦИОНЕР 2Л"), names());
        back();
        assertEquals("БЫТОВАЯ ХИМИЯ", text(R.id.folderName));

        shadowOf(a()).clickMenuItem(R.id.load);
        MainActivity.GetHTTPTask task = a().LoadTask;
        // The loop waits until the progress text appears, so the activity is recreated while the
        // download is still running. The same task object must then be attached to the new
        // activity.
        while (text(R.id.progressTxt).isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.recreate();
        assertEquals(task, a().LoadTask);
        assertEquals(View.VISIBLE, a().findViewById(R.id.progressDLG).getVisibility());
        Tasks.await(task);
        assertEquals("Загрузка завершена.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a().findViewById(R.id.progressDLG).getVisibility());
    }
}
