/*
 * Robolectric tests for MainActivity's download and order-sending tasks. Each test starts a
 * ShopServer on a free loopback port and fills it from stubs/shop.sql. The app finds that server
 * through the shop.url system property. Each test registers a device through Shop, triggers a task
 * from a menu, and waits for LoadTask. It then compares the app's SQLite tables with the expected
 * rows, editing the server's H2 database between loads to show which changes each kind of load
 * picks up.
 */
package ru.quademex.himbyttorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and shop.port() reports the one actually
        // bound. The /android21/ suffix matters because the server only answers under that prefix.
        shop = new ShopServer(0, "stubs/shop.sql");
        System.setProperty("shop.url", "http://127.0.0.1:" + shop.port() + "/android21/");
    }

    @After
    public void tearDown() throws Exception {
        // The property is cleared so later tests in the same JVM do not reach a stopped server.
        System.clearProperty("shop.url");
        shop.stop();
    }

    @Test
    public void managerDeviceDownloadsAllThenOnlyChangedRows() throws Exception {
        ActivityController<MainActivity> app = Shop.registered("device-m7", "rep@client.example");
        MainActivity first = app.get();
        Shop.load(first, R.id.load);
        // After the first download, app.get() returns a different activity instance. The database
        // must therefore be read from the new instance, not from first.
        assertNotSame(first, app.get());
        SQLiteDatabase db = app.get().db;
        // "_id desc" puts client 102 before 101, so all clients arrive for the manager device
        // device-m7.
        assertEquals("ИП БЕТА,ООО АЛЬФА", Shop.column(db, "select name from clients order by _id desc"));
        assertEquals("2500.0/700.0/1", Shop.column(db, "select debit||'/'||prosr||'/'||block from debits where _id=102"));
        assertEquals("201,202,203", Shop.column(db, "select _id from addresses order by _id"));
        for (String table : new String[]{"discounts", "actions", "actpr", "producers", "groups", "products", "stocks",
                "price", "raspr", "pricedown"}) {
            assertTrue(table, Integer.parseInt(Shop.column(db, "select count(*) from " + table)) > 0);
        }
        assertEquals("9", Shop.column(db, "select count(*) from products"));

        // The client row changes without touching UPD, while the product row also gets a new UPD.
        // The second load then takes only the product: client 101 keeps its old name.
        shop.db.createStatement().executeUpdate("update CLIENTS set NAME='ООО Гамма' where IDD='101'");
        shop.db.createStatement().executeUpdate("update PRODUCTS set NAME='ВЕДРО 12Л', UPD=LOCALTIMESTAMP where IDD='1008'");
        Shop.load(app.get(), R.id.load);
        assertEquals("Загрузка завершена.", ShadowToast.getTextOfLatestToast());
        assertEquals("ООО АЛЬФА", Shop.column(db, "select name from clients where _id=101"));
        assertEquals("ВЕДРО 12Л", Shop.column(db, "select name from products where _id=1008"));
    }

    @Test
    public void deviceWithoutManagerDownloadsTheClientOfItsEmail() throws Exception {
        // This device is not in DEVICES, so the server answers id.php with "0". Only the client
        // tied to this e-mail (102, with address 203) is downloaded.
        ActivityController<MainActivity> app = Shop.registered("device-other", "buyer@client.example");
        Shop.contextLoad(app.get(), 2);
        assertEquals("ИП БЕТА", Shop.column(app.get().db, "select name from clients"));
        assertEquals("203", Shop.column(app.get().db, "select _id from addresses"));
    }

    @Test
    public void errorsReachAToast() throws Exception {
        // With an empty e-mail, the load is refused with a toast before any request is made.
        ActivityController<MainActivity> app = Shop.registered("device-m7", "");
        Shop.load(app.get(), R.id.load);
        assertEquals("Не указан Ваш e-mail.", ShadowToast.getTextOfLatestToast());

        app.get().getPreferences(0).edit().putString("email", "rep@client.example").commit();
        // Stopping the server makes the next load fail at connection time. The toast text starts
        // with the fixed prefix, and the error detail follows it.
        shop.stop();
        Shop.load(app.get(), R.id.load);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка соединения с интернетом"));
    }

    @Test
    public void fullReloadEmptiesTheTablesAndDownloadsAgain() throws Exception {
        ActivityController<MainActivity> app = Shop.registered("device-m7", "rep@client.example");
        Shop.load(app.get(), R.id.load);
        // An ordinary load does not notice a row deleted on the server: the count stays 9. Only a
        // full reload (reLoad, or context item 6) empties the tables and counts 8, then 7.
        shop.db.createStatement().executeUpdate("delete from PRODUCTS where IDD='1008'");
        Shop.load(app.get(), R.id.load);
        assertEquals("9", Shop.column(app.get().db, "select count(*) from products"));
        Shop.load(app.get(), R.id.reLoad);
        assertEquals("8", Shop.column(app.get().db, "select count(*) from products"));
        assertEquals("2", Shop.column(app.get().db, "select count(*) from clients"));
        shop.db.createStatement().executeUpdate("delete from PRODUCTS where IDD='1007'");
        Shop.contextLoad(app.get(), 6);
        assertEquals("7", Shop.column(app.get().db, "select count(*) from products"));
    }

    @Test
    public void readyOrdersAreSentAndTurnSent() throws Exception {
        ActivityController<MainActivity> app = Shop.registered("device-m7", "rep@client.example");
        Shop.load(app.get(), R.id.load);
        SQLiteDatabase db = app.get().db;
        Shop.contextLoad(app.get(), 1);
        assertEquals("Нет заказов для отправки.", ShadowToast.getTextOfLatestToast());

        // Order 1 has status 0 and order 2 has status 3. After sending, order 1 becomes 2 and
        // order 2 stays 3, so only status-0 orders are sent.
        db.execSQL("insert into ordersh (_id,status,_date,client,address,comment) values (1,0,'01.12.2026 10:00:00',101,201,'до обеда')");
        db.execSQL("insert into ordersh (_id,status,_date,client,address,comment) values (2,3,'01.12.2026 11:00:00',101,202,'')");
        db.execSQL("insert into ordersd (orderID,product,qty,price) values (1,1001,2,170),(1,1008,1,116.28),(2,1003,1,162)");
        Shop.load(app.get(), R.id.unload);
        assertEquals("Заказы отправлены.", ShadowToast.getTextOfLatestToast());
        assertEquals("2,3", Shop.column(db, "select status from ordersh order by _id"));
        // The server stores one header, for order 1. Its client name and comment arrive
        // URL-encoded and are decoded on save, and IMEI carries the Android ID.
        ResultSet h = shop.db.createStatement().executeQuery("select ORDER_ID, CLIENT_NAME, COMMENT, IMEI from ORDERS_H");
        assertTrue(h.next());
        assertEquals("1/ООО АЛЬФА/до обеда/device-m7", h.getString(1) + "/" + h.getString(2) + "/" + h.getString(3) + "/" + h.getString(4));
        // Only order 1's lines reach ORDERS_D. This group_concat with an inner order by is H2
        // syntax, not SQLite.
        ResultSet d = shop.db.createStatement().executeQuery("select group_concat(PRODUCT||'x'||QTY order by PRODUCT) from ORDERS_D");
        d.next();
        assertEquals("1001x2,1008x1", d.getString(1));
    }
}
