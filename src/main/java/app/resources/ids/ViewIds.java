/*
 * Holds int view identifiers in public static fields, so other code can name a view id through
 * this class. The first block is literal numbers in rising order, from 2131361793 to 2131363013.
 * The blocks after it copy R.id values of the imported app R class when the class is initialized,
 * grouped under comments naming the screens that use them. Every field is public, static and not
 * final: any code can overwrite one, and every later reader sees the new value. None is a
 * compile-time constant, so none can be a switch case label.
 */
package app.resources.ids;

import com.tortetor.vox.R;

/**
 * Abstract and with no declared constructor, the class cannot be created with new; all access goes
 * through its static fields.
 */
public abstract class ViewIds {
    // view ids:
    public static int view7f0a0001 = 2131361793;

    /**
     * In hexadecimal, 2131361794 is 7f0a0002, the same digits as the field name. The base 7f0a0000
     * is 2131361792, so for the field above 2131361792 plus 1 gives 2131361793. Converting a
     * run-time id to hex finds its field.
     */
    public static int view7f0a0002 = 2131361794;

    public static int view7f0a0003 = 2131361795;

    public static int view7f0a0004 = 2131361796;

    public static int view7f0a0005 = 2131361797;

    /**
     * The literals skip values that have no field: 2131361797 is followed by 2131361800, so 0x0006
     * and 0x0007 are absent. An id missing from this block has to be added with its literal
     * written by hand.
     */
    public static int view7f0a0008 = 2131361800;

    public static int view7f0a0009 = 2131361801;

    public static int view7f0a000a = 2131361802;

    public static int view7f0a000e = 2131361806;

    public static int view7f0a0011 = 2131361809;

    public static int view7f0a0012 = 2131361810;

    public static int view7f0a0015 = 2131361813;

    /**
     * Eleven consecutive values start here, 2131361817 through 2131361827 (0x0019 through 0x0023),
     * after a step of four from 2131361813.
     */
    public static int view7f0a0019 = 2131361817;

    public static int view7f0a001a = 2131361818;

    public static int view7f0a001b = 2131361819;

    public static int view7f0a001c = 2131361820;

    public static int view7f0a001d = 2131361821;

    public static int view7f0a001e = 2131361822;

    public static int view7f0a001f = 2131361823;

    public static int view7f0a0020 = 2131361824;

    public static int view7f0a0021 = 2131361825;

    public static int view7f0a0022 = 2131361826;

    public static int view7f0a0023 = 2131361827;

    public static int view7f0a0026 = 2131361830;

    public static int view7f0a002b = 2131361835;

    public static int view7f0a0030 = 2131361840;

    public static int view7f0a0035 = 2131361845;

    /**
     * 2131361845 (0x0035) to 2131361851 (0x003b) is a step of 6.
     */
    public static int view7f0a003b = 2131361851;

    public static int view7f0a003c = 2131361852;

    public static int view7f0a003d = 2131361853;

    public static int view7f0a0044 = 2131361860;

    public static int view7f0a0047 = 2131361863;

    public static int view7f0a004a = 2131361866;

    /**
     * A wider gap opens here: 2131361866 (0x004a) is followed by 2131361900 (0x006c), a difference
     * of 34.
     */
    public static int view7f0a006c = 2131361900;

    public static int view7f0a006d = 2131361901;

    public static int view7f0a006e = 2131361902;

    /**
     * Then a step of 24, from 2131361902 (0x006e) to 2131361926 (0x0086).
     */
    public static int view7f0a0086 = 2131361926;

    public static int view7f0a0087 = 2131361927;

    public static int view7f0a0088 = 2131361928;

    public static int view7f0a008a = 2131361930;

    public static int view7f0a008b = 2131361931;

    public static int view7f0a008c = 2131361932;

    public static int view7f0a008d = 2131361933;

    public static int view7f0a0090 = 2131361936;

    public static int view7f0a0091 = 2131361937;

    public static int view7f0a0092 = 2131361938;

    public static int view7f0a009c = 2131361948;

    public static int view7f0a009d = 2131361949;

    public static int view7f0a009e = 2131361950;

    public static int view7f0a00a0 = 2131361952;

    public static int view7f0a00a1 = 2131361953;

    public static int view7f0a00a2 = 2131361954;

    public static int view7f0a00a6 = 2131361958;

    public static int view7f0a00a7 = 2131361959;

    public static int view7f0a00ad = 2131361965;

    public static int view7f0a00ae = 2131361966;

    public static int view7f0a00af = 2131361967;

    public static int view7f0a00b1 = 2131361969;

    /**
     * 2131361969 (0x00b1) to 2131361978 (0x00ba) is a step of 9.
     */
    public static int view7f0a00ba = 2131361978;

    public static int view7f0a00bb = 2131361979;

    public static int view7f0a00bc = 2131361980;

    public static int view7f0a00c7 = 2131361991;

    public static int view7f0a00c8 = 2131361992;

    public static int view7f0a00ca = 2131361994;

    public static int view7f0a00d0 = 2131362000;

    public static int view7f0a00db = 2131362011;

    public static int view7f0a00dc = 2131362012;

    public static int view7f0a00dd = 2131362013;

    public static int view7f0a00de = 2131362014;

    public static int view7f0a00df = 2131362015;

    public static int view7f0a00e0 = 2131362016;

    public static int view7f0a00e1 = 2131362017;

    public static int view7f0a00e6 = 2131362022;

    public static int view7f0a00e7 = 2131362023;

    public static int view7f0a00e8 = 2131362024;

    public static int view7f0a00e9 = 2131362025;

    public static int view7f0a00eb = 2131362027;

    public static int view7f0a00ee = 2131362030;

    public static int view7f0a00f2 = 2131362034;

    public static int view7f0a00f3 = 2131362035;

    public static int view7f0a00f5 = 2131362037;

    /**
     * After 2131362037 (0x00f5) the next literal is 2131362055 (0x0107), 18 higher.
     */
    public static int view7f0a0107 = 2131362055;

    public static int view7f0a0109 = 2131362057;

    public static int view7f0a010a = 2131362058;

    public static int view7f0a0112 = 2131362066;

    public static int view7f0a0114 = 2131362068;

    public static int view7f0a011c = 2131362076;

    public static int view7f0a011d = 2131362077;

    public static int view7f0a011e = 2131362078;

    public static int view7f0a0121 = 2131362081;

    public static int view7f0a0122 = 2131362082;

    public static int view7f0a0123 = 2131362083;

    public static int view7f0a0124 = 2131362084;

    public static int view7f0a0126 = 2131362086;

    public static int view7f0a0127 = 2131362087;

    public static int view7f0a0128 = 2131362088;

    public static int view7f0a0129 = 2131362089;

    public static int view7f0a012a = 2131362090;

    public static int view7f0a012b = 2131362091;

    public static int view7f0a012d = 2131362093;

    public static int view7f0a012e = 2131362094;

    public static int view7f0a012f = 2131362095;

    public static int view7f0a0130 = 2131362096;

    public static int view7f0a0131 = 2131362097;

    public static int view7f0a0132 = 2131362098;

    public static int view7f0a0133 = 2131362099;

    /**
     * Worked example: 0x0141 is 321, and 2131361792 plus 321 gives the 2131362113 declared here.
     */
    public static int view7f0a0141 = 2131362113;

    public static int view7f0a0146 = 2131362118;

    public static int view7f0a0147 = 2131362119;

    public static int view7f0a0148 = 2131362120;

    public static int view7f0a0149 = 2131362121;

    public static int view7f0a0159 = 2131362137;

    public static int view7f0a015a = 2131362138;

    public static int view7f0a0162 = 2131362146;

    public static int view7f0a0163 = 2131362147;

    public static int view7f0a0164 = 2131362148;

    public static int view7f0a0165 = 2131362149;

    public static int view7f0a0166 = 2131362150;

    public static int view7f0a0169 = 2131362153;

    public static int view7f0a016a = 2131362154;

    /**
     * 2131362154 (0x016a) to 2131362168 (0x0178) is a step of 14.
     */
    public static int view7f0a0178 = 2131362168;

    public static int view7f0a017a = 2131362170;

    public static int view7f0a017e = 2131362174;

    public static int view7f0a017f = 2131362175;

    public static int view7f0a0181 = 2131362177;

    public static int view7f0a0192 = 2131362194;

    public static int view7f0a0193 = 2131362195;

    public static int view7f0a0197 = 2131362199;

    public static int view7f0a0198 = 2131362200;

    public static int view7f0a0199 = 2131362201;

    public static int view7f0a019a = 2131362202;

    public static int view7f0a01a1 = 2131362209;

    public static int view7f0a01a2 = 2131362210;

    /**
     * A gap of 58 precedes this field: 2131362210 (0x01a2) to 2131362268 (0x01dc).
     */
    public static int view7f0a01dc = 2131362268;

    public static int view7f0a01dd = 2131362269;

    public static int view7f0a01df = 2131362271;

    public static int view7f0a01e0 = 2131362272;

    public static int view7f0a01e1 = 2131362273;

    public static int view7f0a01f2 = 2131362290;

    public static int view7f0a01f3 = 2131362291;

    public static int view7f0a01f6 = 2131362294;

    public static int view7f0a01f8 = 2131362296;

    public static int view7f0a01fa = 2131362298;

    public static int view7f0a01fb = 2131362299;

    /**
     * 2131362299 (0x01fb) to 2131362319 (0x020f) is a step of 20.
     */
    public static int view7f0a020f = 2131362319;

    public static int view7f0a0210 = 2131362320;

    public static int view7f0a0214 = 2131362324;

    public static int view7f0a0215 = 2131362325;

    public static int view7f0a0216 = 2131362326;

    public static int view7f0a0217 = 2131362327;

    public static int view7f0a0226 = 2131362342;

    /**
     * Ten consecutive values start here, 2131362345 through 2131362354 (0x0229 through 0x0232).
     */
    public static int view7f0a0229 = 2131362345;

    public static int view7f0a022a = 2131362346;

    public static int view7f0a022b = 2131362347;

    public static int view7f0a022c = 2131362348;

    public static int view7f0a022d = 2131362349;

    public static int view7f0a022e = 2131362350;

    public static int view7f0a022f = 2131362351;

    public static int view7f0a0230 = 2131362352;

    public static int view7f0a0231 = 2131362353;

    public static int view7f0a0232 = 2131362354;

    /**
     * Then a jump of 24, from 2131362354 to 2131362378 (0x024a).
     */
    public static int view7f0a024a = 2131362378;

    public static int view7f0a024c = 2131362380;

    public static int view7f0a024d = 2131362381;

    public static int view7f0a0256 = 2131362390;

    public static int view7f0a0257 = 2131362391;

    public static int view7f0a0259 = 2131362393;

    public static int view7f0a0262 = 2131362402;

    public static int view7f0a0263 = 2131362403;

    public static int view7f0a0279 = 2131362425;

    public static int view7f0a027a = 2131362426;

    public static int view7f0a027b = 2131362427;

    public static int view7f0a027c = 2131362428;

    public static int view7f0a027d = 2131362429;

    public static int view7f0a027e = 2131362430;

    public static int view7f0a027f = 2131362431;

    public static int view7f0a0281 = 2131362433;

    public static int view7f0a0282 = 2131362434;

    public static int view7f0a0283 = 2131362435;

    public static int view7f0a0284 = 2131362436;

    public static int view7f0a0285 = 2131362437;

    public static int view7f0a0286 = 2131362438;

    public static int view7f0a0287 = 2131362439;

    public static int view7f0a028c = 2131362444;

    public static int view7f0a028d = 2131362445;

    public static int view7f0a028f = 2131362447;

    public static int view7f0a0290 = 2131362448;

    public static int view7f0a0291 = 2131362449;

    public static int view7f0a0292 = 2131362450;

    public static int view7f0a0293 = 2131362451;

    public static int view7f0a0296 = 2131362454;

    public static int view7f0a0297 = 2131362455;

    public static int view7f0a0298 = 2131362456;

    public static int view7f0a0299 = 2131362457;

    public static int view7f0a029a = 2131362458;

    public static int view7f0a029b = 2131362459;

    /**
     * 2131362459 (0x029b) to 2131362485 (0x02b5) is a jump of 26.
     */
    public static int view7f0a02b5 = 2131362485;

    public static int view7f0a02b6 = 2131362486;

    public static int view7f0a02b7 = 2131362487;

    public static int view7f0a02ba = 2131362490;

    public static int view7f0a02bc = 2131362492;

    public static int view7f0a02c1 = 2131362497;

    public static int view7f0a02cc = 2131362508;

    public static int view7f0a02cd = 2131362509;

    public static int view7f0a02ce = 2131362510;

    /**
     * Another jump of 26: 2131362510 (0x02ce) to 2131362536 (0x02e8).
     */
    public static int view7f0a02e8 = 2131362536;

    public static int view7f0a02ec = 2131362540;

    public static int view7f0a02ee = 2131362542;

    public static int view7f0a02ef = 2131362543;

    public static int view7f0a02f6 = 2131362550;

    public static int view7f0a02f7 = 2131362551;

    public static int view7f0a02f9 = 2131362553;

    public static int view7f0a02fa = 2131362554;

    public static int view7f0a02fb = 2131362555;

    public static int view7f0a02ff = 2131362559;

    public static int view7f0a0302 = 2131362562;

    public static int view7f0a0307 = 2131362567;

    public static int view7f0a0308 = 2131362568;

    public static int view7f0a0309 = 2131362569;

    public static int view7f0a030a = 2131362570;

    public static int view7f0a030b = 2131362571;

    public static int view7f0a030c = 2131362572;

    public static int view7f0a030d = 2131362573;

    public static int view7f0a030e = 2131362574;

    public static int view7f0a0312 = 2131362578;

    public static int view7f0a0314 = 2131362580;

    public static int view7f0a0315 = 2131362581;

    public static int view7f0a0316 = 2131362582;

    public static int view7f0a031d = 2131362589;

    public static int view7f0a031e = 2131362590;

    /**
     * 2131362590 (0x031e) to 2131362605 (0x032d) is a step of 15.
     */
    public static int view7f0a032d = 2131362605;

    public static int view7f0a032e = 2131362606;

    public static int view7f0a0334 = 2131362612;

    public static int view7f0a0335 = 2131362613;

    public static int view7f0a033b = 2131362619;

    public static int view7f0a033c = 2131362620;

    public static int view7f0a033d = 2131362621;

    public static int view7f0a0343 = 2131362627;

    public static int view7f0a0344 = 2131362628;

    public static int view7f0a0345 = 2131362629;

    public static int view7f0a0346 = 2131362630;

    public static int view7f0a0349 = 2131362633;

    public static int view7f0a034a = 2131362634;

    public static int view7f0a034f = 2131362639;

    public static int view7f0a0350 = 2131362640;

    public static int view7f0a0352 = 2131362642;

    public static int view7f0a0354 = 2131362644;

    public static int view7f0a0356 = 2131362646;

    public static int view7f0a0357 = 2131362647;

    public static int view7f0a0358 = 2131362648;

    public static int view7f0a035b = 2131362651;

    public static int view7f0a035c = 2131362652;

    public static int view7f0a035d = 2131362653;

    public static int view7f0a035e = 2131362654;

    public static int view7f0a035f = 2131362655;

    public static int view7f0a0361 = 2131362657;

    public static int view7f0a0368 = 2131362664;

    public static int view7f0a0369 = 2131362665;

    public static int view7f0a036a = 2131362666;

    public static int view7f0a036b = 2131362667;

    public static int view7f0a036d = 2131362669;

    public static int view7f0a036e = 2131362670;

    public static int view7f0a036f = 2131362671;

    public static int view7f0a0370 = 2131362672;

    public static int view7f0a0373 = 2131362675;

    /**
     * Twelve consecutive values start here, 2131362678 through 2131362689 (0x0376 through 0x0381).
     */
    public static int view7f0a0376 = 2131362678;

    public static int view7f0a0377 = 2131362679;

    public static int view7f0a0378 = 2131362680;

    public static int view7f0a0379 = 2131362681;

    public static int view7f0a037a = 2131362682;

    public static int view7f0a037b = 2131362683;

    public static int view7f0a037c = 2131362684;

    public static int view7f0a037d = 2131362685;

    public static int view7f0a037e = 2131362686;

    public static int view7f0a037f = 2131362687;

    public static int view7f0a0380 = 2131362688;

    public static int view7f0a0381 = 2131362689;

    public static int view7f0a0384 = 2131362692;

    public static int view7f0a0389 = 2131362697;

    public static int view7f0a038a = 2131362698;

    public static int view7f0a038b = 2131362699;

    public static int view7f0a038c = 2131362700;

    public static int view7f0a0395 = 2131362709;

    public static int view7f0a039a = 2131362714;

    /**
     * 2131362714 (0x039a) to 2131362726 (0x03a6) is a step of 12.
     */
    public static int view7f0a03a6 = 2131362726;

    public static int view7f0a03a7 = 2131362727;

    public static int view7f0a03a8 = 2131362728;

    public static int view7f0a03b4 = 2131362740;

    public static int view7f0a03b5 = 2131362741;

    public static int view7f0a03b6 = 2131362742;

    public static int view7f0a03b9 = 2131362745;

    public static int view7f0a03bb = 2131362747;

    public static int view7f0a03bd = 2131362749;

    public static int view7f0a03be = 2131362750;

    public static int view7f0a03c0 = 2131362752;

    public static int view7f0a03c1 = 2131362753;

    public static int view7f0a03c2 = 2131362754;

    public static int view7f0a03c3 = 2131362755;

    public static int view7f0a03c6 = 2131362758;

    public static int view7f0a03cc = 2131362764;

    public static int view7f0a03ce = 2131362766;

    public static int view7f0a03d2 = 2131362770;

    public static int view7f0a03d9 = 2131362777;

    public static int view7f0a03de = 2131362782;

    public static int view7f0a03df = 2131362783;

    public static int view7f0a03e0 = 2131362784;

    public static int view7f0a03ea = 2131362794;

    public static int view7f0a03ec = 2131362796;

    public static int view7f0a03ed = 2131362797;

    public static int view7f0a03ee = 2131362798;

    public static int view7f0a03ef = 2131362799;

    public static int view7f0a03f0 = 2131362800;

    public static int view7f0a03f1 = 2131362801;

    public static int view7f0a03f2 = 2131362802;

    public static int view7f0a03f9 = 2131362809;

    public static int view7f0a03fa = 2131362810;

    public static int view7f0a03fd = 2131362813;

    public static int view7f0a0405 = 2131362821;

    public static int view7f0a0407 = 2131362823;

    public static int view7f0a0409 = 2131362825;

    public static int view7f0a040a = 2131362826;

    public static int view7f0a040b = 2131362827;

    /**
     * Nine consecutive values, 2131362829 through 2131362837 (0x040d through 0x0415).
     */
    public static int view7f0a040d = 2131362829;

    public static int view7f0a040e = 2131362830;

    public static int view7f0a040f = 2131362831;

    public static int view7f0a0410 = 2131362832;

    public static int view7f0a0411 = 2131362833;

    public static int view7f0a0412 = 2131362834;

    public static int view7f0a0413 = 2131362835;

    public static int view7f0a0414 = 2131362836;

    public static int view7f0a0415 = 2131362837;

    public static int view7f0a0417 = 2131362839;

    public static int view7f0a041b = 2131362843;

    /**
     * 2131362843 (0x041b) to 2131362863 (0x042f) is a step of 20.
     */
    public static int view7f0a042f = 2131362863;

    public static int view7f0a0430 = 2131362864;

    public static int view7f0a0431 = 2131362865;

    public static int view7f0a0432 = 2131362866;

    public static int view7f0a0433 = 2131362867;

    public static int view7f0a0438 = 2131362872;

    public static int view7f0a0439 = 2131362873;

    public static int view7f0a043e = 2131362878;

    /**
     * A gap of 41 precedes this field: 2131362878 (0x043e) to 2131362919 (0x0467).
     */
    public static int view7f0a0467 = 2131362919;

    public static int view7f0a0468 = 2131362920;

    public static int view7f0a0469 = 2131362921;

    public static int view7f0a046a = 2131362922;

    public static int view7f0a046b = 2131362923;

    public static int view7f0a046c = 2131362924;

    public static int view7f0a046d = 2131362925;

    public static int view7f0a046e = 2131362926;

    public static int view7f0a0470 = 2131362928;

    public static int view7f0a0471 = 2131362929;

    public static int view7f0a0473 = 2131362931;

    public static int view7f0a0477 = 2131362935;

    /**
     * 2131362935 (0x0477) to 2131362950 (0x0486) is a step of 15.
     */
    public static int view7f0a0486 = 2131362950;

    public static int view7f0a0487 = 2131362951;

    public static int view7f0a0488 = 2131362952;

    public static int view7f0a048f = 2131362959;

    public static int view7f0a0490 = 2131362960;

    public static int view7f0a0491 = 2131362961;

    public static int view7f0a0495 = 2131362965;

    public static int view7f0a0497 = 2131362967;

    public static int view7f0a0499 = 2131362969;

    public static int view7f0a049a = 2131362970;

    public static int view7f0a049b = 2131362971;

    public static int view7f0a049e = 2131362974;

    public static int view7f0a049f = 2131362975;

    public static int view7f0a04a0 = 2131362976;

    public static int view7f0a04a1 = 2131362977;

    public static int view7f0a04a3 = 2131362979;

    /**
     * 2131362979 (0x04a3) to 2131362989 (0x04ad) is a step of 10.
     */
    public static int view7f0a04ad = 2131362989;

    public static int view7f0a04b0 = 2131362992;

    public static int view7f0a04b1 = 2131362993;

    public static int view7f0a04b2 = 2131362994;

    public static int view7f0a04b3 = 2131362995;

    public static int view7f0a04b5 = 2131362997;

    public static int view7f0a04b6 = 2131362998;

    /**
     * 2131362998 (0x04b6) to 2131363011 (0x04c3) is a step of 13.
     */
    public static int view7f0a04c3 = 2131363011;

    /**
     * The last literal: 0x04c5 is 1221, and 2131361792 plus 1221 gives 2131363013. These literals
     * stay as written if the build renumbers its ids; only the R-backed fields below follow the
     * new numbers.
     */
    public static int view7f0a04c5 = 2131363013;

    // named views, set from R:
    public static int purchaseContainer = R.id.purchaseContainer;
    /**
     * From purchaseContainer on, each value is read from R.id in textual order during static
     * initialization, when the class is first used. Since the fields are not final, every later
     * use is a field read, so a value replaced at run time is seen by every caller.
     */
    public static int shopifyContainer = R.id.shopifyContainer;
    public static int clearButton = R.id.clearButton;
    public static int sendButton = R.id.sendButton;
    public static int cancelButton = R.id.cancelButton;
    public static int nameInput = R.id.nameInput;
    public static int emailInput = R.id.emailInput;
    public static int confirmEmailInput = R.id.confirmEmailInput;
    public static int messageInput = R.id.messageInput;
    public static int dateButton = R.id.dateButton;
    public static int messageLabel = R.id.messageLabel;
    public static int purchaseButton = R.id.purchaseButton;
    public static int closeButton = R.id.closeButton;
    public static int loadingView = R.id.loadingView;
    public static int purchaseArea = R.id.purchaseArea;
    public static int termsLink = R.id.termsLink;
    public static int costDescription = R.id.costDescription;
    public static int daysLeftLabel = R.id.daysLeftLabel;
    // GTMenu
    public static int appList = R.id.appList;
    public static int appButton = R.id.appButton;
    public static int appTitle = R.id.appTitle;
    public static int collapseButton = R.id.collapseButton;
    public static int expandedAppListView = R.id.expandedAppListView;
    public static int languageIcon = R.id.languageIcon;
    public static int menuButtonIcon = R.id.menuButtonIcon;
    public static int menuButtonLabel = R.id.menuButtonLabel;
    /**
     * menuLayout holds R.id.menuButtonColumn, so its name does not match the id in the layouts;
     * search for menuButtonColumn when tracing this view.
     */
    public static int menuLayout = R.id.menuButtonColumn;
    public static int menuToggleButton = R.id.menuToggleButton;
    public static int originalAppButton = R.id.originalAppButton;
    public static int slsAppButton = R.id.slsAppButton;
    public static int voxAppButton = R.id.voxAppButton;
    public static int seerAppButton = R.id.seerAppButton;
    // BaseTipActivity's cards
    public static int cardPanel = R.id.cardPanel;
    public static int cardIcon = R.id.cardIcon;
    public static int cardTitle = R.id.cardTitle;
    public static int cardDescription = R.id.cardDescription;
    public static int cardImage = R.id.cardImage;
    public static int cardAction = R.id.cardAction;
    public static int cardDismiss = R.id.cardDismiss;
    // LanguageAdapter and LanguageActivity
    public static int languageName = R.id.languageName;
    public static int languageFlag = R.id.languageFlag;
    public static int languageStatus = R.id.languageStatus;
    public static int defaultLanguageName = R.id.defaultLanguageName;
    public static int languageList = R.id.languageList;
    // AboutActivity
    public static int aboutImage = R.id.aboutImage;
    public static int aboutText = R.id.aboutText;
    public static int creditsButton = R.id.creditsButton;
    // PermissionsActivity
    public static int cameraPermissionButton = R.id.cameraPermissionButton;
    public static int microphonePermissionButton = R.id.microphonePermissionButton;
    public static int locationPermissionButton = R.id.locationPermissionButton;
    // AppInstallerActivity
    public static int appInstallerPackage = R.id.appInstallerPackage;
    // BottomNavigationActivity
    public static int navigationContainer = R.id.navigationContainer;
    public static int bottomNavigation = R.id.bottomNavigation;
    /**
     * The navigation ids are split across headings: navigationFeed, navigationMap and
     * navigationNotifications are here, while navigationLibrary and navigationAccount sit lower.
     * The headings group the fields only and do not affect their values.
     */
    public static int navigationFeed = R.id.navigationFeed;
    public static int navigationMap = R.id.navigationMap;
    public static int navigationNotifications = R.id.navigationNotifications;
    // BundleSubscriptionActivity
    public static int title = R.id.title;
    /**
     * title, description and progressBar are generic id names. A view lookup by one of these ids
     * searches only the hierarchy it is called on, so the same id can appear in several layouts.
     */
    public static int description = R.id.description;
    public static int bannerImage = R.id.bannerImage;
    public static int monthlyButton = R.id.monthlyButton;
    public static int yearlyButton = R.id.yearlyButton;
    public static int restoreButton = R.id.restoreButton;
    public static int accountButton = R.id.accountButton;
    public static int progressBar = R.id.progressBar;
    public static int termsText = R.id.termsText;
    // LibraryFragment, PlaybackActivity
    public static int navigationLibrary = R.id.navigationLibrary;
    public static int videoList = R.id.videoList;
    public static int actionBar = R.id.actionBar;
    public static int selectButton = R.id.selectButton;
    public static int deleteButton = R.id.deleteButton;
    public static int saveButton = R.id.saveButton;
    public static int shareButton = R.id.shareButton;
    public static int renameButton = R.id.renameButton;
    public static int renameInput = R.id.renameInput;
    public static int videoView = R.id.videoView;
    public static int seekBar = R.id.seekBar;
    public static int playButton = R.id.playButton;
    public static int cropView = R.id.cropView;
    // AccountFragment (the Account tab) and SubscriptionFeaturesFragment
    public static int navigationAccount = R.id.navigationAccount;
    public static int accountLabel = R.id.accountLabel;
    public static int changePasswordButton = R.id.changePasswordButton;
    public static int changeEmailButton = R.id.changeEmailButton;
    public static int pushSettingsButton = R.id.pushSettingsButton;
    public static int linkSubscriptionButton = R.id.linkSubscriptionButton;
    public static int refreshButton = R.id.refreshButton;
    public static int deleteAccountButton = R.id.deleteAccountButton;
    public static int homeButton = R.id.homeButton;
    public static int pushStatusLabel = R.id.pushStatusLabel;
    public static int pushToggleButton = R.id.pushToggleButton;
    public static int featureTable = R.id.featureTable;
    public static int featureLabel = R.id.featureLabel;
    public static int backButton = R.id.backButton;
    // PageFragment
    public static int pageContent = R.id.pageContent;
    public static int pageError = R.id.pageError;
    public static int pageBanner = R.id.pageBanner;
    public static int pageAvatar = R.id.pageAvatar;
    public static int pageName = R.id.pageName;
    public static int pageDetails = R.id.pageDetails;
    public static int pageCounts = R.id.pageCounts;
    public static int followButton = R.id.followButton;
    public static int starButton = R.id.starButton;
    public static int claimButton = R.id.claimButton;
    public static int suggestButton = R.id.suggestButton;
    public static int pageOwnerActions = R.id.pageOwnerActions;
    public static int bannerButton = R.id.bannerButton;
    public static int avatarButton = R.id.avatarButton;
    public static int publishButton = R.id.publishButton;
    public static int setupButton = R.id.setupButton;
    public static int accessButton = R.id.accessButton;
    public static int pageFields = R.id.pageFields;
    public static int pageFieldLabel = R.id.pageFieldLabel;
    public static int pageFieldValue = R.id.pageFieldValue;
    // ClaimBusinessActivity
    public static int sameDomainButton = R.id.sameDomainButton;
    public static int anyDomainButton = R.id.anyDomainButton;
    public static int thirdOptionButton = R.id.thirdOptionButton;
    public static int websiteField = R.id.websiteField;
    /**
     * emailField and the earlier emailInput are distinct R.id entries, so the two forms' email
     * views are looked up by different ids.
     */
    public static int emailField = R.id.emailField;
    public static int submitButton = R.id.submitButton;

    // PostPlaybackActivity
    public static int playerView = R.id.playerView;
    public static int controlsBar = R.id.controlsBar;
    public static int overlayBar = R.id.overlayBar;
    public static int loadingSpinner = R.id.loadingSpinner;
    public static int likeButton = R.id.likeButton;
    // CommentsFragment, CommentView, PostView, PostMediaActivity, NotificationView
    public static int errorTitle = R.id.errorTitle;
    public static int errorMessage = R.id.errorMessage;
    public static int postView = R.id.postView;
    /**
     * commentView here holds the view id R.id.commentView, while LayoutIds.comment_view holds the
     * layout id R.layout.comment_view. The names are alike, but the resource types and values
     * differ.
     */
    public static int commentView = R.id.commentView;
    public static int commentsList = R.id.commentsList;
    public static int swipeRefresh = R.id.swipeRefresh;
    public static int commentInput = R.id.commentInput;
    public static int sendProgress = R.id.sendProgress;
    public static int replyingToLabel = R.id.replyingToLabel;
    public static int parentThreadLine = R.id.parentThreadLine;
    public static int avatarLoader = R.id.avatarLoader;
    public static int actionProgress = R.id.actionProgress;
    public static int timestampText = R.id.timestampText;
    public static int likesText = R.id.likesText;
    public static int repliesText = R.id.repliesText;
    public static int badgeIcon = R.id.badgeIcon;
    public static int commentText = R.id.commentText;
    public static int authorName = R.id.authorName;
    public static int avatarView = R.id.avatarView;
    public static int moreButton = R.id.moreButton;
    public static int flagButton = R.id.flagButton;
    public static int blockButton = R.id.blockButton;
    public static int adminButton = R.id.adminButton;
    public static int banAccountButton = R.id.banAccountButton;
    public static int banPageButton = R.id.banPageButton;
    public static int nudityButton = R.id.nudityButton;
    public static int illegalActivitiesButton = R.id.illegalActivitiesButton;
    public static int violenceButton = R.id.violenceButton;
    public static int harassmentButton = R.id.harassmentButton;
    public static int suicideButton = R.id.suicideButton;
    public static int racismButton = R.id.racismButton;
    public static int spamButton = R.id.spamButton;
    public static int copyrightButton = R.id.copyrightButton;
    public static int hiddenButton = R.id.hiddenButton;
    public static int commentsButton = R.id.commentsButton;
    public static int zoomableImage = R.id.zoomableImage;
    public static int webView = R.id.webView;
    public static int notificationTitle = R.id.notificationTitle;
    public static int notificationSubtitle = R.id.notificationSubtitle;
    public static int timeLabel = R.id.timeLabel;
    public static int avatarImage = R.id.avatarImage;
    public static int contentRow = R.id.contentRow;
    public static int actionIcon = R.id.actionIcon;
    public static int acceptButton = R.id.acceptButton;
    public static int dismissButton = R.id.dismissButton;
    // search, map, location lists
    public static int map = R.id.map;
    /**
     * menuButton here holds R.id.menuButton, while LayoutIds.menuButton holds
     * R.layout.menu_button. The two share a name but hold different ids, so importing both
     * statically would make an unqualified menuButton ambiguous.
     */
    public static int menuButton = R.id.menuButton;
    public static int nearbyButton = R.id.nearbyButton;
    public static int starredButton = R.id.starredButton;
    public static int searchBar = R.id.searchBar;
    public static int adContainer = R.id.adContainer;
    public static int searchResults = R.id.searchResults;
    public static int searchInput = R.id.searchInput;
    public static int searchStatus = R.id.searchStatus;
    public static int resultIcon = R.id.resultIcon;
    public static int resultTitle = R.id.resultTitle;
    public static int resultSubtitle = R.id.resultSubtitle;
    public static int loadingAnimation = R.id.loadingAnimation;
    public static int locationsStatus = R.id.locationsStatus;
    public static int locationList = R.id.locationList;
    public static int locationAvatar = R.id.locationAvatar;
    public static int locationName = R.id.locationName;
    public static int locationAddress = R.id.locationAddress;
    // the Feed tab (FeedFragment); a post's menu
    public static int feedList = R.id.feedList;
    public static int headerButton = R.id.headerButton;
    /**
     * message, icon and progress are read from R.id of the imported com.tortetor.vox.R, not from
     * android.R.id, since that is the only R this file imports.
     */
    public static int message = R.id.message;
    public static int icon = R.id.icon;
    public static int progress = R.id.progress;
    public static int buttonLabel = R.id.buttonLabel;
    public static int buttonIcon = R.id.buttonIcon;
    public static int buttonContainer = R.id.buttonContainer;
    public static int adView = R.id.adView;
    public static int featureView = R.id.featureView;
    public static int mapImage = R.id.mapImage;
    public static int searchField = R.id.searchField;
    public static int searchButton = R.id.searchButton;
    /**
     * editButton is the last field. A new view id added by reading R.id follows the build's
     * numbering, unlike a literal added to the first block.
     */
    public static int editButton = R.id.editButton;
}
