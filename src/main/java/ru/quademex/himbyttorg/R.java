package ru.quademex.himbyttorg;

public final class R {

    public static final class color {
        public static final int Orange = 2130771968;
        public static final int RED = 2130771969;
        public static final int colorAccent = 2130771970;
        public static final int colorPrimary = 2130771971;
        public static final int colorPrimaryDark = 2130771972;

        private color() {
        }
    }

    public static final class dimen {
        public static final int fab_margin = 2130837504;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int buter32 = 2130903040;
        public static final int folder32_closed = 2130903041;
        public static final int hbt1 = 2130903042;
        public static final int ic_launcher_background = 2130903043;
        public static final int ic_launcher_foreground = 2130903044;
        public static final int logo = 2130903045;
        public static final int ok = 2130903046;

        private drawable() {
        }
    }

    public static final class id {
        public static final int L1 = 2130968576;
        public static final int LL1 = 2130968577;
        public static final int _code = 2130968578;
        public static final int _dolg = 2130968579;
        public static final int _name = 2130968580;
        public static final int _prosr = 2130968581;
        public static final int _srchStr = 2130968582;
        public static final int actionText = 2130968583;
        public static final int address = 2130968584;
        public static final int clientLL = 2130968585;
        public static final int clientName = 2130968586;
        public static final int closeOrder = 2130968587;
        public static final int cnt = 2130968588;
        public static final int confirmCode = 2130968589;
        public static final int confirmLayOut = 2130968590;
        public static final int delOrders = 2130968591;
        public static final int details = 2130968592;
        public static final int email = 2130968593;
        public static final int fnameIcon = 2130968594;
        public static final int fnamell = 2130968595;
        public static final int folderIcon = 2130968596;
        public static final int folderName = 2130968597;
        public static final int imageButton = 2130968598;
        public static final int imageView3 = 2130968599;
        public static final int imageView4 = 2130968600;
        public static final int imei = 2130968601;
        public static final int layout1 = 2130968602;
        public static final int listView1 = 2130968603;
        public static final int ll1 = 2130968604;
        public static final int load = 2130968605;
        public static final int lvll = 2130968606;
        public static final int myID = 2130968607;
        public static final int okButton = 2130968608;
        public static final int order = 2130968609;
        public static final int orderComment = 2130968610;
        public static final int orderSum = 2130968611;
        public static final int orgName = 2130968612;
        public static final int pack = 2130968613;
        public static final int persent1 = 2130968614;
        public static final int persent2 = 2130968615;
        public static final int price = 2130968616;
        public static final int primLL = 2130968617;
        public static final int producer = 2130968618;
        public static final int progressBar = 2130968619;
        public static final int progressDLG = 2130968620;
        public static final int progressTxt = 2130968621;
        public static final int reLoad = 2130968622;
        public static final int searchText = 2130968623;
        public static final int selCnt = 2130968624;
        public static final int selCode = 2130968625;
        public static final int selName = 2130968626;
        public static final int selPack = 2130968627;
        public static final int selPrice = 2130968628;
        public static final int selProd = 2130968629;
        public static final int selStock = 2130968630;
        public static final int selSumm = 2130968631;
        public static final int selectedLL = 2130968632;
        public static final int sendConfirmCode = 2130968633;
        public static final int stock = 2130968634;
        public static final int textView = 2130968635;
        public static final int textView11 = 2130968636;
        public static final int textView2 = 2130968637;
        public static final int textView3 = 2130968638;
        public static final int textView5 = 2130968639;
        public static final int textView6 = 2130968640;
        public static final int toggleButton = 2130968641;
        public static final int toggleButton2 = 2130968642;
        public static final int toggleButton3 = 2130968643;
        public static final int unload = 2130968644;
        public static final int userDetails = 2130968645;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131034112;
        public static final int clients = 2131034113;
        public static final int products = 2131034114;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_main = 2131099648;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131165184;
        public static final int ic_launcher_round = 2131165185;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131230720;
        public static final int load = 2131230721;
        public static final int myIMEI = 2131230722;
        public static final int unload = 2131230723;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131296256;

        private style() {
        }
    }

    private R() {
    }
}
