/*
 * Names, as static final int constants, the integer codes this SDK works with: switch values, type
 * codes and an acknowledge flag, error numbers, fast, operation, file and message codes, coin,
 * media and file-type ids, SMS kinds, database values, DDNS codes and version tags. It also turns
 * error numbers into Chinese text for display. The class has no instance state, so callers use the
 * values directly. The two MErrorCodeString overloads work together: the buffer form reads one
 * error byte and, unless it is the expanded-string code, hands it to the int form's switch. For
 * the expanded code, the text comes from further along the same buffer through MAPI.BUFF8_STRING.
 */
package com.cyviro.sdk;

/**
 * Every member is static and every constant is final, so nothing here needs an instance. Nothing
 * checks the numbers, so any code that produces or reads them must agree with these values.
 */
public class MKCC
{
    /**
     * Switch codes run without gaps from 0 to 6, so a value v is in range exactly when 0 <= v <=
     * cKBA_SW_MAXIMAL.
     */
    public static final int cKBA_SW_KBA = 0;
	public static final int cKBA_SW_CHANGBA = 1;
    public static final int cKBA_SW_KUWOKG = 2;
    public static final int cKBA_SW_AICHANG = 3;
    public static final int cKBA_SW_HAOCHANG = 4;
    public static final int cKBA_SW_YANCHANG = 5;
    /**
     * Highest switch code, and cKBA_SW_MAXIMAL is defined as this constant. Adding a switch code
     * after it means pointing that maximum at the new one, or range checks against the maximum
     * stop one short.
     */
    public static final int cKBA_SW_ACK_LUTONG = 6;
    //最大数
    public static final int cKBA_SW_MAXIMAL = cKBA_SW_ACK_LUTONG;  

    /**
     * Type codes are not contiguous (1, 2, 3, 5 to 9, then 28, 29, 31). The largest, 31, is 0x1F,
     * so every type fits in the low five bits of a byte.
     */
    public static final int cKBA_TYPE_FAST_OPTION = 1;
    //读取文件
    public static final int cKBA_TYPE_FR_DATA = 2;
    /**
     * Each NEXT type is its DATA type plus one: read 2 and 3, write 5 and 6.
     */
    public static final int cKBA_TYPE_FR_NEXT = 3;
    //写入文件
    public static final int cKBA_TYPE_FW_DATA = 5;
    public static final int cKBA_TYPE_FW_NEXT = 6;
    //写入文件
    public static final int cKBA_TYPE_WRITE_FILE = 7;
    //读取文件
    public static final int cKBA_TYPE_READ_FILE = 8;
    //String
    public static final int cKBA_TYPE_STRING = 9;

    public static final int cKBA_TYPE_OPTION = 28;
    //直接传递过去
    public static final int cKBA_TYPE_PASS_OPTION = 29;
    public static final int cKBA_TYPE_TOOLS = 31;

    /**
     * This is bit 7 of a byte. Every type code above is at most 31, so none has this bit set and
     * the flag never overlaps a type's bits.
     */
    public static final int cKBA_FLAG_ACK = 0X80;

    /**
     * Error numbers fall into three bands: 0 to 35, 100 to 119, and the single value 200. Only
     * some of them have a case in MErrorCodeString(int); the rest get its fallback text containing
     * the number.
     */
    public static final int cKBA_ERR_SUCCESS = 0;
    public static final int cKBA_ERR_PARAMETER = 1;
    public static final int cKBA_ERR_PROCE_BUSY = 2;
    public static final int cKBA_ERR_BUS_TIMEOUT = 3;
    public static final int cKBA_ERR_NO_MEMBER = 4;
    public static final int cKBA_ERR_AUX_1888 = 5;
    public static final int cKBA_ERR_FORCE_EXIT = 6;
    public static final int cKBA_ERR_SVR_CAPACITY = 7;
    public static final int cKBA_ERR_CHECKSUM = 13;
    public static final int cKBA_ERR_NO_LOGIN = 14;
    public static final int cKBA_ERR_OPEN_FILE = 15;
    public static final int cKBA_ERR_FILE_EXIST = 16;
    public static final int cKBA_ERR_FILELONG = 17;
    public static final int cKBA_ERR_FILESAME = 18;
    /**
     * 19, 20, 21 and 23 have no case in the message switch, so for example MErrorCodeString(19)
     * returns "未定义的出错: 19".
     */
    public static final int cKBA_ERR_FILE_TYPE = 19;
    public static final int cKBA_ERR_RELEASE = 20;
    /**
     * Distinct from cKBA_ERR_FORCE_EXIT (6); only 6 has its own message, so 21 is reported through
     * the fallback text.
     */
    public static final int cKBA_ERR_FORCEEXIT = 21;
    public static final int cKBA_ERR_LOW_VERSION = 22;
    public static final int cKBA_ERR_FILEKEY_ERROR = 23;
    public static final int cKBA_ERR_NO_DOMAIN = 30;
    public static final int cKBA_ERR_USER_NOT_FOUND = 31;
    public static final int cKBA_ERR_USER_EXIST = 32;
    public static final int cKBA_ERR_DOMAIN_CHANGE = 33;
    public static final int cKBA_ERR_DOMAIN_USED = 34;
    public static final int cKBA_ERR_ALL_DIGIT = 35;

    public static final int cKBA_ERR_VERIFY_TIMEOUT = 100;
    public static final int cKBA_ERR_VERIFY_ERR = 101;
    public static final int cKBA_ERR_EMAIL_EXIST = 102;
    public static final int cKBA_ERR_EMAIL_UNEXIST = 103;
    public static final int cKBA_ERR_PASSWORD_ERR = 104;
    public static final int cKBA_ERR_USERID_ERR = 105;
    public static final int cKBA_ERR_NICKNAME_NULL = 106;
    public static final int cKBA_ERR_NICKNAME_EXIST = 107;
    /**
     * 108, 109, 112, 114 and 116 to 119 have no case in the message switch and are reported with
     * the fallback text and their number.
     */
    public static final int cKBA_ERR_COMMENTTOTAL = 108;
    public static final int cKBA_ERR_NO_SONG = 109;
    public static final int cKBA_ERR_SEVER_ERR = 110;  //服务器错误
    public static final int cKBA_ERR_MANAGE_ONLINE = 111;
    public static final int cKBA_ERR_MOREFINISH = 112;
    public static final int cKBA_ERR_ID_EXIST = 113;
    public static final int cKBA_ERR_NICKNAME_UNEXIST = 114;
    public static final int cKBA_ERR_KINGPRICE = 115;
    public static final int cKBA_ERR_NO_MANAGER_ONLINE = 116;
    public static final int cKBA_ERR_FLOWER_TIMEROUT = 117;
    public static final int cKBA_ERR_USER_HEAD_DELETE = 118;//用户头像被删除
    public static final int cKBA_ERR_RING_MUCH = 119;//转换成铃声的歌词太多了
    //错误返回提示信息，在错误号为cKBA_ERR_EXPAND_STRING的时候有
    public static final int cKBA_ERR_EXPAND_STRING = 200;  //扩展错误信息，字符串
    /**
     * Fast codes in use are 16, 17, 32 to 34, 49, 50 and 96.
     */
    public static final int cKBA_FAST_HEART_BEAT = 16;
    public static final int cKBA_FAST_GET_RTC = 17;
    public static final int cKBA_FAST_GET_STATIC = 32;
    /**
     * Derived from cKBA_FAST_GET_STATIC (32), giving 33 here and 34 for the next one. Changing the
     * base moves both.
     */
    public static final int cKBA_FAST_GET_IPADDR = cKBA_FAST_GET_STATIC + 1;
    public static final int cKBA_FAST_ALL_IPADDR = cKBA_FAST_GET_STATIC + 2;
    public static final int cKBA_FAST_SVR_DDNS = 49;
    public static final int cKBA_FAST_DDNS_COMM = 50;

    /**
     * Same value, 96, as cKBA_OPTN_APP_CLOSE. A bare 96 only means one or the other once it is
     * known which group it belongs to.
     */
    public static final int cKBA_FAST_APP_CLOSE = 96;
    /**
     * Operation codes rise but leave gaps (4, 6, 9, 13 and others have no constant). Each value
     * appears once in this group, so all can be case labels in one switch.
     */
    public static final int cKBA_OPTN_USER_LOG = 2;
    public static final int cKBA_OPTN_REG_VERIFY = 3;
    public static final int cKBA_OPTN_USER_RST = 5;
    public static final int cKBA_OPTN_USER_CHANGE = 7;
    public static final int cKBA_OPTN_BIND_USER = 8;
    public static final int cKBA_OPTN_MONEY_LOG = 10;
    public static final int cKBA_OPTN_MONEY_RST = 11;
    public static final int cKBA_OPTN_MONEY_CHANG = 12;
    public static final int cKBA_OPTN_MONEY_RD_FLAG = 14;
    public static final int cKBA_OPTN_MONEY_WR_FLAG = 15;
    public static final int cKBA_OPTN_SONG_HISTORY = 16;
    public static final int cKBA_OPTN_SONG_FLOWER = 18;
    public static final int cKBA_OPTN_TYPE1 = 32;
    //KBA的配置
    public static final int cKBA_OPTN_VERIFY = 50;
    public static final int cKBA_OPTN_SEND_MAIL = 51;
    public static final int cKBA_OPTN_REGISTER = 53;
    public static final int cKBA_OPTN_EXIT_LOGIN = 55;
    public static final int cKBA_OPTN_CHECKE_EXIST = 61;
    public static final int cKBA_OPTN_CONFIRMED = 62;
    public static final int cKBA_OPTN_CHECK_LOG = 63;
    public static final int cKBA_OPTN_WMEDIA = 64;
    public static final int cKBA_OPTN_WPHOTO = 65;
    public static final int cKBA_OPTN_RPHOTO = 66;
    public static final int cKBA_OPTN_UPLOAD = 67;
    public static final int cKBA_OPTN_VIDEO = 68;
    public static final int cKBA_OPTN_RAUDIO = 69;
    public static final int cKBA_OPTN_RPHOTO_END = 70;
    public static final int cKBA_OPTN_MAGUPLOAD = 71;
    public static final int cKBA_OPTN_DOWNLOAD1 = 72;
    public static final int cKBA_OPTN_RELEASE = 73;
    public static final int cKBA_OPTN_RIDPHOTO = 74;
    public static final int cKBA_OPTN_FIND_USER = 75;
    public static final int cKBA_OPTN_DDNS_COMMAND = 79;
    public static final int cKBA_OPTN_TYPE2 = 80;
    public static final int cKBA_OPTN_TOOL_COMMENT = 81;
    public static final int cKBA_OPTN_TOOL_CHECK = 82;
    public static final int cKBA_OPTN_TOOL_WR_AUC = 83;
    public static final int cKBA_OPTN_TOOL_LOGIN = 84;
    public static final int cKBA_OPTN_TOOL_MAIL_SMS = 85;
    public static final int cKBA_OPTN_TOOL_PRE_TOP = 86;
    public static final int cKBA_OPTN_TOOL_PAY_HOT = 87;
    public static final int cKBA_OPTN_TOOL_SYS_MONEY = 88;
    public static final int cKBA_OPTN_TOOL_SYS_PAY = 89;
    /**
     * Equal to cKBA_FAST_APP_CLOSE (96); see the note there.
     */
    public static final int cKBA_OPTN_APP_CLOSE = 96;
    public static final int cKBA_OPTN_RD_USER_HOME = 97;
    public static final int cKBA_OPTN_SEARCH = 98;
    public static final int cKBA_OPTN_FILESEARCH = 99;
    public static final int cKBA_OPTN_START_UPLOAD = 100;
    public static final int cKBA_OPTN_FREE_FILE = 101;
    public static final int cKBA_OPTN_SYS_INI_FILE = 102;
    public static final int cKBA_OPTN_MONEY_LIST = 103;
    public static final int cKBA_OPTN_USER_RD_BASE = 113;
    public static final int cKBA_OPTN_USER_WR_BASE = 114;
    public static final int cKBA_OPTN_RD_MESSAGE = 117;
    public static final int cKBA_OPTN_WR_MESSAGE = 118;
    public static final int cKBA_OPTN_DE_COMMENT = 120;
    public static final int cKBA_OPTN_WR_COMMENT = 121;
    public static final int cKBA_OPTN_RD_CARE = 122;
    public static final int cKBA_OPTN_WR_CARE = 123;
    public static final int cKBA_OPTN_RD_FANS = 124;
    public static final int cKBA_OPTN_WR_FANS = 125;
    public static final int cKBA_OPTN_RD_COLLECT = 126;
    public static final int cKBA_OPTN_WR_COLLECT = 127;
    public static final int cKBA_OPTN_RD_FLOWER = 128;
    public static final int cKBA_OPTN_WR_FLOWER = 129;
    public static final int cKBA_OPTN_RD_HISTORY = 130;
    public static final int cKBA_OPTN_WR_HISTORY = 131;
    public static final int cKBA_OPTN_RD_ENJOY = 132;
    public static final int cKBA_OPTN_WR_ENJOY = 133;
    public static final int cKBA_OPTN_SET_HEAD = 134;
    public static final int cKBA_OPTN_DELETE_IMAGE = 135;
    public static final int cKBA_OPTN_DELETE_SONG = 136;
    public static final int cKBA_OPTN_RFANS = 137;
    public static final int cKBA_OPTN_RCARE = 138;
    public static final int cKBA_OPTN_COLLECT = 139;
    public static final int cKBA_OPTN_TOPCOMMENT = 140;
    public static final int cKBA_OPTN_SUNCOMMENT = 141;
    public static final int cKBA_OPTN_FLOWER = 142;
    public static final int cKBA_OPTN_TOP = 143;
    public static final int cKBA_OPTN_WRITETOP = 144;
    public static final int cKBA_OPTN_MESSAGE = 145;
    public static final int cKBA_OPTN_DELETEMESSAGE = 146;
    public static final int cKBA_OPTN_WRITEMESSAGE = 147;
    public static final int cKBA_OPTN_AREA = 148;
    public static final int cKBA_OPTN_DELCOMM_MESSAGE = 149;
    public static final int cKBA_OPTN_WRITECOMM_MESSAGE = 150;
    public static final int cKBA_OPTN_MAG_WRITECOMM_MESSAGE = 151;
    public static final int cKBA_OPTN_COMMMESSAGE = 152;
    public static final int cKBA_OPTN_FILETEMP = 153;
    public static final int cKBA_OPTN_SINGLESONG = 154;
    public static final int cKBA_OPTN_FREMSG = 155;
    public static final int cKBA_OPTN_TRANSMIT = 156;
    public static final int cKBA_OPTN_PRESENT = 157;
    public static final int cKBA_OPTN_LISTPRESENT = 158;
    public static final int cKBA_OPTN_RCVPRESENT = 159;
    public static final int cKBA_OPTN_SYSMSG = 160;
    public static final int cKBA_OPTN_WR_CHAT = 161;
    public static final int cKBA_OPTN_RD_CHAT = 162;
    public static final int cKBA_OPTN_SVR_STATUS = 163;
    public static final int cKBA_OPTN_WRITEUSERINI = 164;
    public static final int cKBA_OPTN_FEEDBACK = 165;
    public static final int cKBA_OPTN_MAG_SYNC = 166;
    public static final int cKBA_OPTN_SVR_MESSAGE = 167;
    public static final int cKBA_OPTN_SEARCH_NAME = 168;


    /**
     * The sequence jumps from 168 to 192; 169 to 191 have no operation constant.
     */
    public static final int cKBA_OPTN_RD_SYS_MSG = 192;
    public static final int cKBA_OPTN_CHAT_MSG = 193;
    public static final int cKBA_OPTN_SYS_MSG = 194;
    public static final int cKBA_OPTN_SVR_SYNC = 195;

    //FILE的配置
    public static final int cKBA_FILE_VERIFY = 1;
    /**
     * File codes run from 1 to 30 with gaps at 4 and 5, then three separate values follow.
     */
    public static final int cKBA_FILE_MAGUPLOAD = 2;
    public static final int cKBA_FILE_FILETEMP = 3;
    public static final int cKBA_FILE_COMMMESSAGE = 6;
    public static final int cKBA_FILE_MESSAGE = 7;
    public static final int cKBA_FILE_FLOWER = 8;
    public static final int cKBA_FILE_SEARCH = 9;
    public static final int cKBA_FILE_RFANS = 10;
    public static final int cKBA_FILE_RCARE = 11;
    public static final int cKBA_FILE_COLLECT = 12;
    public static final int cKBA_FILE_COMMENT = 13;
    public static final int cKBA_FILE_MEDIA = 14;
    public static final int cKBA_FILE_TOP = 15;
    public static final int cKBA_FILE_MANAGER_TOP = 16;
    public static final int cKBA_FILE_PHOTO = 17;
    public static final int cKBA_FILE_AUDIO = 18;
    /**
     * Shares 18 with cKBA_FILE_AUDIO, so an 18 cannot tell the two apart. They also cannot both be
     * case labels in one switch, which would fail to compile as a duplicate label.
     */
    public static final int cKBA_FILE_UPLOAD = 18;
    public static final int cKBA_FILE_VIDEO = 19;
    public static final int cKBA_FILE_AREA = 20;
    public static final int cKBA_FILE_SING = 21;
    public static final int cKBA_FILE_IDPHOTO = 22;
    public static final int cKBA_FILE_FREMSG = 23;
    public static final int cKBA_FILE_PRESENT = 24;
    public static final int cKBA_FILE_LISTPRESENT = 25;
    public static final int cKBA_FILE_RCVPRESENT = 26;
    public static final int cKBA_FILE_SYSMSG = 27;
    public static final int cKBA_FILE_RD_CHAT = 28;
    public static final int cKBA_FILE_MONEY_LIST = 29;
    public static final int cKBA_FILE_CHAT = 30;
    
    /**
     * These three sit apart from the 1 to 30 run, at 33, 53 and 54.
     */
    public static final int cKBA_FILE_DDNS_LIST = 33;
    public static final int cKBA_FILE_FRE = 53;
    public static final int cKBA_FILE_SSYS_INI = 54;

    /**
     * Message codes are 1, 2, 4, 5 and 6; 3 has no constant.
     */
    public static final int cKBA_MESG_STATUS = 1;
    public static final int cKBA_MESG_APP_STATUS = 2;
    public static final int cKBA_MESG_FINISHSEARCH = 4;
    public static final int cKBA_MESG_SEARCH = 5;
    public static final int cKBA_MESG_MORE_FILE = 6;

    /**
     * Expend codes are 0 to 2 with bit 7 clear. The add codes below are 0x80 to 0x82 with bit 7
     * set, so testing (v & 0x80) splits the two groups.
     */
    public static final int cKBA_COIN_EXPEND = 0;
    public static final int cKBA_COIN_SONGEXPEND = 1;
    public static final int cKBA_COIN_MAN_MIN = 2;

    public static final int cKBA_COIN_ADD = 0x80;
    public static final int cKBA_COIN_MAN_ADD = 0X81;
    public static final int cKBA_COIN_MAN_AUTOADD = 0X82;
    /**
     * The high nibble separates media families: audio 0x0_, video 0x1_, image 0x2_. So (v >> 4)
     * gives 0, 1 or 2, and the low nibble indexes within a family; for example 0x21 >> 4 is 2
     * (image), low nibble 1.
     */
    public static final int cKBA_AUDIO_MP3 = 0;
    public static final int cKBA_AUDIO_AAC = 1;
    public static final int cKBA_AUDIO_M4A = 2;

    public static final int cKBA_VIDEO_MP4 = 0x10;
    public static final int cKBA_VIDEO_MOV = 0X11;

    public static final int cKBA_IMAGE_JPG = 0x20;
    public static final int cKBA_IMAGE_PNG = 0X21;
    public static final int cKBA_IMAGE_ICO = 0x22;

    /**
     * Only two chat kinds, 0 and 1.
     */
    public static final int cKBA_CHAT_IMAGE = 0;
    public static final int cKBA_CHAT_FILE = 1;
    //-------------------文件名上传到服务器的类型
    public static final int cKBA_FTYPE_IMAGE = 0;
    /**
     * The plain file types take the values 0 to 4, which fit in the low three bits.
     */
    public static final int cKBA_FTYPE_AUDIO = 1;
    public static final int cKBA_FTYPE_VIDEO = 2;
    public static final int cKBA_FTYPE_ZRCE = 3;
    public static final int cKBA_FTYPE_CHAT = 4;
    /**
     * These four are single bits (0x10, 0x20, 0x40, 0x80) above the 0 to 4 range, so none of them
     * shares a bit with another or with a plain type.
     */
    public static final int cKBA_FTYPE_SONGLIST = 0x10;
    public static final int cKBA_FTYPE_OTHERSWINFO = 0x20;
    public static final int cKBA_FTYPE_FREE = 0x40;
    public static final int cKBA_FTYPE_OTHERSWINFO1 = 0x80;
    
    //短信发送的类型
    //KCBX的注册
    public static final int cKBA_MSMS_KCBX_REGISTER = 0;
    //KCBX的提取密码
    public static final int cKBA_MSMS_KCBX_PASSWORD = 1;
    //KCBX的绑定
    public static final int cKBA_MSMS_KCBX_BIND = 2;
    //DDNS的注册
    public static final int cKBA_MSMS_DDNS_REGISTER = 0x10;
    //DDNS的提取密码
    public static final int cKBA_MSMS_DDNS_PASSWORD = 0x11;

    //数据库的前面是PHONE
    public static final int cKBA_DATABASE_PHONE = 0;
    /**
     * In decimal the database values are 0, 6, 24 (0x18), 56 (0x38) and 60 (0x3C), strictly
     * increasing.
     */
    public static final int cKBA_DATABASE_EMAIL = 6;
    public static final int cKBA_DATABASE_NAME = 0x18;
    public static final int cKBA_DATABASE_AREA = 0x38;
    public static final int cKBA_DATABASE_LASTTIME = 0x3C;

    //文件头的总长度
    public static final int cKBA_FILE_HEAD_LEN = 18;

    //DDNS
    public static final int cKBA_DDNS_USER_LOGIN = 65;
    /**
     * DDNS codes are 65, 66 and then 71 to 75; 67 to 70 have no constant.
     */
    public static final int cKBA_DDNS_HEART_BEAT = 66;
    public static final int cKBA_DDNS_SVR_NAME = 71;
    public static final int cKBA_DDNS_AVAILABLE = 72;
    public static final int cKBA_DDNS_ADD_USER = 73;
    public static final int cKBA_DDNS_MODIFY_USER = 74;
    public static final int cKBA_DDNS_GET_PRICE = 75;

    /**
     * Version tags count up by one from 0x3041 to 0x3058, except that 0x3051 is not assigned
     * between the present and present-list tags.
     */
    public static final int cKBA_USER_HOME_VER = 0x3041;
    public static final int cKBA_SEARCH_VER = 0x3042;
    public static final int cKBA_FANS_VER = 0x3043;
    public static final int cKBA_CARE_VER = 0x3044;
    public static final int cKBA_MEDIA_VER = 0x3045;
    public static final int cKBA_COLLECT_VER = 0x3046;
    public static final int cKBA_COMMENT_VER = 0x3047;
    public static final int cKBA_FLOWR_VER = 0x3048;
    public static final int cKBA_TOP_VER = 0x3049;
    public static final int cKBA_MESSAGE_VER = 0x304A;
    public static final int cKBA_AREA_VER = 0x304B;
    public static final int cKBA_MP3LIST_VER = 0x304C;
    public static final int cKBA_FILELIST_VER = 0x304D;
    public static final int cKBA_PHOTO_VER = 0x304E;
    public static final int cKBA_FREMSG_VER = 0x304F;
    public static final int cKBA_PRESENT_VER = 0x3050;
    public static final int cKBA_PRESENTLIST_VER = 0x3052;
    public static final int cKBA_RCVPRESENT_VER = 0x3053;
    public static final int cKBA_SYSMSG_VER = 0x3054;
    public static final int cKBA_CHAT_VER = 0x3055;
    public static final int cKBA_SYSINI_VER = 0x3056;
    public static final int cKBA_MONEYLIST_VER = 0x3057;
    public static final int cKBA_ITEM_VER = 0x3058;

    /**
     * A second tag run, 0x3031 to 0x3035, shares the high byte 0x30 with the run above but sits
     * below it, so no tag appears in both.
     */
    public static final int cKBA_TRAMSG_VER = 0x3031;
    public static final int cKBA_PREMSG_VER = 0x3032;
    public static final int cKBA_CAREMSG_VER = 0x3033;
    public static final int cKBA_COMMSG_VER = 0x3034;
    public static final int cKBA_MANAGER_VER = 0x3035;

    /**
     * Maps an error number to display text with a single switch; any number without a case,
     * including negatives and values above 255, gets the formatted fallback. Here are two traces:
     * 104 gives "密码错误", while 200 (the expanded-string code) has no case and gives "未定义的出错: 200".
     * For that reason, callers holding a buffer should use the overload below.
     */
    public static String MErrorCodeString(int error_code)
    {
        String strResult;
        // Case labels are the constants themselves, so each must be a distinct compile-time value;
        // adding a case for a code that shares a value with one already listed would not compile.
        switch (error_code)
        {
            case cKBA_ERR_SUCCESS:
                strResult = "ok";
                break;
            case cKBA_ERR_PARAMETER:
                strResult = "参数出错";
                break;
            case cKBA_ERR_PROCE_BUSY:
                strResult = "处理忙";
                break;
            case cKBA_ERR_BUS_TIMEOUT:
                strResult = "通讯超时";
                break;
            case cKBA_ERR_NO_MEMBER:
                strResult = "不是会员";
                break;
            case cKBA_ERR_AUX_1888:
                strResult = "1888服务出错";
                break;
            case cKBA_ERR_FORCE_EXIT:
                strResult = "强制退出";
                break;
            case cKBA_ERR_SVR_CAPACITY:
                strResult = "超出服务容量";
                break;
            case cKBA_ERR_CHECKSUM:
                strResult = "CHECKSUM出错";
                break;
            case cKBA_ERR_NO_LOGIN:
                strResult = "需要重新登录";
                break;
            case cKBA_ERR_OPEN_FILE:
                strResult = "打开文件出错";
                break;
            case cKBA_ERR_FILE_EXIST:
                strResult = "文件已经存在";
                break;
            case cKBA_ERR_FILELONG:
                strResult = "文件长度太长";
                break;
            case cKBA_ERR_FILESAME:
                strResult = "文件长度相等";
                break;
            case cKBA_ERR_LOW_VERSION:
                strResult = "软件版本太低";
                break;
            case cKBA_ERR_NO_DOMAIN:
                strResult = "域名出错";
                break;
            case cKBA_ERR_USER_NOT_FOUND:
                strResult = "没有找到用户";
                break;
            case cKBA_ERR_USER_EXIST:
                strResult = "用户已经存在";
                break;
            case cKBA_ERR_DOMAIN_CHANGE:
                strResult = "不支持域名转向";
                break;
            case cKBA_ERR_DOMAIN_USED:
                strResult = "域名已经被使用";
                break;
            case cKBA_ERR_ALL_DIGIT:
                strResult = "域名不能全部为数字";
                break;
            case cKBA_ERR_VERIFY_TIMEOUT:
                strResult = "验证码超时";
                break;
            case cKBA_ERR_VERIFY_ERR:
                strResult = "验证码错误";
                break;
            case cKBA_ERR_EMAIL_EXIST:
                strResult = "注册码已使用";
                break;
            case cKBA_ERR_EMAIL_UNEXIST:
                strResult = "还没有注册";
                break;
            case cKBA_ERR_PASSWORD_ERR:
                strResult = "密码错误";
                break;
            case cKBA_ERR_USERID_ERR:
                strResult = "ID错误";
                break;
            case cKBA_ERR_NICKNAME_NULL:
                strResult = "艺名空";
                break;
            case cKBA_ERR_NICKNAME_EXIST:
                strResult = "艺名已注册";
                break;
            case cKBA_ERR_SEVER_ERR:
                strResult = "服务器错误";
                break;
            case cKBA_ERR_MANAGE_ONLINE:
                strResult = "没有管理员在线";
                break;
            case cKBA_ERR_ID_EXIST:
                strResult = "KCID已被使用";
                break;
            case cKBA_ERR_KINGPRICE:
                strResult = "金额不足";
                break;
            // The fallback keeps the number in the text, so an unmapped code can still be
            // identified from the message.
            default:
                strResult = String.format("未定义的出错: %d", error_code);
                break;
        }
        return strResult;
    }

    /**
     * Reads the error number from cBuffer[offset + 3]. The buffer must therefore hold at least
     * offset + 4 bytes, or an ArrayIndexOutOfBoundsException is thrown, and a null buffer throws
     * NullPointerException. Every result comes either from MErrorCodeString(int) or from
     * MAPI.BUFF8_STRING.
     */
    public static String MErrorCodeString(int offset, byte[] cBuffer)
    {
        // error code is an unsigned byte
        int nErrorCode = cBuffer[offset + 3] & 0xFF;
        // The mask matters because 200 does not fit a signed byte: stored as -56, it becomes 200
        // only after & 0xFF, and without the mask this test would never match. Any other value,
        // for example 104, is looked up in the switch.
        if (nErrorCode != cKBA_ERR_EXPAND_STRING)
            return MErrorCodeString(nErrorCode);

        // For the expanded code the text is taken from 6 bytes past the given offset. For example,
        // with offset 10 the error byte is at index 13 and the string read starts at 16.
        offset+=6;
        // The string produced by MAPI.BUFF8_STRING, given 0 and the advanced offset, is returned
        // unchanged; no message table is consulted for this code.
        return MAPI.BUFF8_STRING(0, offset, cBuffer);
    }
}
