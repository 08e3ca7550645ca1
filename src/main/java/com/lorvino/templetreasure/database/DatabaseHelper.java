/*
 * Creates, versions and seeds the app's SQLite database, and defines the table and column names
 * that the loaders use in their queries. The constructor opens a writable connection. On the first
 * open this runs onCreate, which builds six tables, an index and a delete trigger, and then
 * inserts the fixed seed rows. When DB_VERSION changes, onUpgrade drops all six tables and calls
 * onCreate again, so any stored trails, guardians and stats are replaced by fresh seed data. The
 * open connection is kept in mDb, and CharacterImageDbLoader reads through it.
 */
package com.lorvino.templetreasure.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorvino.templetreasure.R;

public class DatabaseHelper extends SQLiteOpenHelper {

	private final String ERROR_TAG = "com.lorvino.templetreasure.database.DatabaseHelper: ";
	public static final String DB_NAME = "templetreasure.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and that wipes
	 * all user data.
	 */
	public static final int DB_VERSION = 1;
	/**
	 * IF EXISTS lets onUpgrade run without error even when a table is missing.
	 */
	private final String DROP_GAMESETTINGS_TABLE = "DROP TABLE IF EXISTS "
			+ DatabaseHelper.GAMESETTINGS_TABLE + ";";
	private final String DROP_TRAIL_TABLE = "DROP TABLE IF EXISTS "
			+ DatabaseHelper.TRAIL_TABLE + ";";
	private final String DROP_GUARDIAN_TABLE = "DROP TABLE IF EXISTS "
			+ DatabaseHelper.GUARDIAN_TABLE + ";";
	private final String DROP_CHARACTERIMAGE_TABLE = "DROP TABLE IF EXISTS "
			+ DatabaseHelper.CHARACTERIMAGE_TABLE + ";";
	private final String DROP_PLAYERSTATS_TABLE = "DROP TABLE IF EXISTS "
			+ DatabaseHelper.PLAYERSTATS_TABLE + ";";
	private final String DROP_PLAYERBADGE_TABLE = "DROP TABLE IF EXISTS "
			+ DatabaseHelper.PLAYERBADGE_TABLE + ";";

	/**
	 * Every table uses ID_COL ("_id") as an autoincrement primary key. Each table's rows are
	 * stored as label/value text pairs or counters.
	 */
	private final String CREATE_GAMESETTINGS_TABLE = "CREATE TABLE "
			+ DatabaseHelper.GAMESETTINGS_TABLE + " (" + DatabaseHelper.ID_COL
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DatabaseHelper.GAMESETTINGS_PROPERTYLABEL_COL + " TEXT NOT NULL, "
			+ DatabaseHelper.GAMESETTINGS_PROPERTYVALUE_COL + " TEXT NOT NULL" + ");";

	private final String CREATE_PLAYERSTATS_TABLE = "CREATE TABLE "
			+ DatabaseHelper.PLAYERSTATS_TABLE + " (" + DatabaseHelper.ID_COL
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DatabaseHelper.PLAYERSTATS_TRAILSCREATED_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.PLAYERSTATS_TREASURESDISCOVERED_COL + " INTEGER NOT NULL" + ");";

	private final String CREATE_PLAYERBADGE_TABLE = "CREATE TABLE "
			+ DatabaseHelper.PLAYERBADGE_TABLE + " (" + DatabaseHelper.ID_COL
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DatabaseHelper.PLAYERBADGE_CRITERIA_COL + " TEXT NOT NULL, "
			+ DatabaseHelper.PLAYERBADGE_STARTNUM_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.PLAYERBADGE_ENDNUM_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.PLAYERBADGE_BADGE_COL + " TEXT NOT NULL, "
			+ DatabaseHelper.PLAYERBADGE_DESC_COL + " TEXT NOT NULL" + ");";

	private final String CREATE_TRAIL_TABLE = "CREATE TABLE "
			+ DatabaseHelper.TRAIL_TABLE + " (" + DatabaseHelper.ID_COL
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DatabaseHelper.TRAIL_TITLE_COL + " TEXT NOT NULL, "
			+ DatabaseHelper.TRAIL_MODE_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.TRAIL_NUMOFGUARDIANS_COL + " INTEGER NOT NULL,"
			+ DatabaseHelper.TRAIL_AUTOCREATED_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.TRAIL_PLAYDURATION_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.TRAIL_PLAYDURATIONUTILIZED_COL + " INTEGER NOT NULL" + ");";
	
	/**
	 * trailId holds the _id of the owning Trail row. Latitude, longitude and accuracy are stored
	 * as text, not as numbers.
	 */
	private final String CREATE_GUARDIAN_TABLE = "CREATE TABLE "
			+ DatabaseHelper.GUARDIAN_TABLE + " (" + DatabaseHelper.ID_COL
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DatabaseHelper.GUARDIAN_TRAILID_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.GUARDIAN_MARKERID_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.GUARDIAN_GUARDIANTYPE_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.GUARDIAN_LATITUDE_COL + " TEXT NOT NULL, "
			+ DatabaseHelper.GUARDIAN_LONGITUDE_COL + " TEXT NOT NULL, "
			+ DatabaseHelper.GUARDIAN_ACCURACY_COL + " TEXT NOT NULL, "
			+ DatabaseHelper.GUARDIAN_HINTTEXT_COL + " TEXT NOT NULL, "
			+ DatabaseHelper.GUARDIAN_GUARDIANNUMBER_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.GUARDIAN_ISVISITED_COL + " INTEGER NOT NULL" + ");";

	/**
	 * Description is the only nullable column here. Every other column is NOT NULL, so an insert
	 * that leaves one out fails.
	 */
	private final String CREATE_CHARACTERIMAGE_TABLE = "CREATE TABLE "
			+ DatabaseHelper.CHARACTERIMAGE_TABLE + " (" + DatabaseHelper.ID_COL
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DatabaseHelper.CHARACTERIMAGE_MARKERID_COL + " INTEGER NOT NULL, "
			+ DatabaseHelper.CHARACTERIMAGE_TITLE_COL + " TEXT NOT NULL, "
			+ DatabaseHelper.CHARACTERIMAGE_DESCRIPTION_COL + " Text, "
			+ DatabaseHelper.CHARACTERIMAGE_DRAWBLEID_COL + " INTEGER NOT NULL" + ");";

	/**
	 * Indexing trailId speeds up finding a trail's guardians, including the deletes issued by the
	 * trigger below.
	 */
	private final String CREATE_GUARDIAN_INDEX = "CREATE INDEX guardianTrailIdIndex ON "
			+ DatabaseHelper.GUARDIAN_TABLE
			+ " ("
			+ DatabaseHelper.GUARDIAN_TRAILID_COL
			+ ");";

	/**
	 * When a Trail row is deleted, the trigger removes every Guardian row whose trailId equals the
	 * deleted row's _id, so no guardian is left without its trail. SQLite reads the tabs as
	 * ordinary whitespace.
	 */
	private final String CREATE_TRAIL_TRIGGER = "CREATE TRIGGER trail_cleanup_delete DELETE ON Trail" +
			" BEGIN" +
			"\tdelete from Guardian where trailId = old._id;" +
			"\tEND;";
	
	/* GAME SETTINGS */
	public static final String GAMESETTINGS_TABLE = "GameSettings";
	public static final String ID_COL = "_id";
	public static final String GAMESETTINGS_PROPERTYLABEL_COL = "propertyLabel";
	public static final String GAMESETTINGS_PROPERTYVALUE_COL = "propertyValue";
	/**
	 * This is a value stored in the propertyLabel column, not a column name. It is seeded with
	 * "NO".
	 */
	public static final String GAMESETTING_ISPREMIUMVERSION = "IsPremiumVersion";
	
	/* PLAYER STATS */
	public static final String PLAYERSTATS_TABLE = "PlayerStats";
	public static final String PLAYERSTATS_TRAILSCREATED_COL = "trailsCreated";
	public static final String PLAYERSTATS_TREASURESDISCOVERED_COL = "treasuresDiscovered";
	
	/* PLAYER BADGE */
	public static final String PLAYERBADGE_TABLE = "PlayerBadge";
	/**
	 * Each badge row stores in this column the name of a PlayerStats column, either trailsCreated
	 * or treasuresDiscovered. That names the counter the badge's startNum to endNum range applies
	 * to.
	 */
	public static final String PLAYERBADGE_CRITERIA_COL = "criteria";
	public static final String PLAYERBADGE_STARTNUM_COL = "startNum";
	public static final String PLAYERBADGE_ENDNUM_COL = "endNum";
	public static final String PLAYERBADGE_BADGE_COL = "badge";
	/**
	 * The name "description" is also used by CHARACTERIMAGE_DESCRIPTION_COL. The two live in
	 * different tables, so they do not clash.
	 */
	public static final String PLAYERBADGE_DESC_COL = "description";
	public static final String TREASURE_PROTECTOR_NOVICE = "Novice Protector";
	public static final String TREASURE_PROTECTOR_BEGINNER = "Beginner Protector";
	public static final String TREASURE_PROTECTOR_INTERMEDIATE = "Intermediate Protector";
	public static final String TREASURE_PROTECTOR_EXPERT = "Expert Protector";
	public static final String TREASURE_HUNTER_NOVICE = "Novice Hunter";
	public static final String TREASURE_HUNTER_BEGINNER = "Beginner Hunter";
	public static final String TREASURE_HUNTER_INTERMEDIATE = "Intermediate Hunter";
	public static final String TREASURE_HUNTER_EXPERT = "Expert Hunter";
	
	/* CHARACTER IMAGES */
	public static final String CHARACTERIMAGE_TABLE = "CharacterImage";
	public static final String CHARACTERIMAGE_DESCRIPTION_COL = "description";
	/**
	 * This is the same column name as GUARDIAN_MARKERID_COL in the Guardian table.
	 */
	public static final String CHARACTERIMAGE_MARKERID_COL = "markerId";
	public static final String CHARACTERIMAGE_TITLE_COL = "title";
	public static final String CHARACTERIMAGE_DRAWBLEID_COL = "drawableId";
	/**
	 * These titles are seeded with the character rows, and CharacterImageDbLoader's game-create
	 * query sorts its results by them.
	 */
	public static final String CHARACTERIMAGE1_TITLE = "Naga - The Snake Man";
	public static final String CHARACTERIMAGE2_TITLE = "Nandi - The Bull Man";
	public static final String CHARACTERIMAGE3_TITLE = "Garuda - The Eagle Man";
	public static final String CHARACTERIMAGE4_TITLE = "Vasu - The Saint";
	public static final String CHARACTERIMAGE5_TITLE = "Kali - The Destroyer";
	public static final String CHARACTERIMAGE6_TITLE = "Rahu - The Royal Guardian";
	public static final String CHARACTERIMAGE7_TITLE = "Ketu - The Royal Guardian";
	public static final String CHARACTERIMAGE8_TITLE = "Gana - The Jungle Tribe";
	public static final String CHARACTERIMAGE9_TITLE = "Raavan - The Demon King";
	public static final String CHARACTERIMAGE10_TITLE = "Ganesh - The Elephant God";
	public static final String CHARACTERIMAGE11_TITLE = "Bhadra - The Tribal King";
	
	/* TRAIL */
	public static final String TRAIL_TABLE = "Trail";
	public static final String TRAIL_TITLE_COL = "title";
	public static final String TRAIL_MODE_COL = "mode";
	public static final String TRAIL_NUMOFGUARDIANS_COL = "numOfGuardians";
	public static final String TRAIL_AUTOCREATED_COL = "autoCreated";
	public static final String TRAIL_PLAYDURATION_COL = "playDuration";
	public static final String TRAIL_PLAYDURATIONUTILIZED_COL = "playDurationUtilized";
	
	/* GUARDIAN */
	public static final String GUARDIAN_TABLE = "Guardian";
	public static final String GUARDIAN_TRAILID_COL = "trailId";
	public static final String GUARDIAN_MARKERID_COL = "markerId";
	public static final String GUARDIAN_GUARDIANTYPE_COL = "guardianType";
	public static final String GUARDIAN_LATITUDE_COL = "latitude";
	public static final String GUARDIAN_LONGITUDE_COL = "longitude";
	public static final String GUARDIAN_ACCURACY_COL = "accuracy";
	public static final String GUARDIAN_HINTTEXT_COL = "hintText";
	public static final String GUARDIAN_GUARDIANNUMBER_COL = "guardianNumber";
	public static final String GUARDIAN_ISVISITED_COL = "isVisited";

	/**
	 * Public, shared connection opened in the constructor. Loaders run their raw queries and table
	 * queries directly on it.
	 */
	public SQLiteDatabase mDb;
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Opening here means that creating or upgrading the database happens during construction,
		// on the caller's thread. A failure in onCreate surfaces as an exception from this
		// constructor.
		mDb = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(CREATE_GAMESETTINGS_TABLE);
			db.execSQL(CREATE_TRAIL_TABLE);
			db.execSQL(CREATE_GUARDIAN_TABLE);
			db.execSQL(CREATE_CHARACTERIMAGE_TABLE);
			db.execSQL(CREATE_PLAYERSTATS_TABLE);
			db.execSQL(CREATE_PLAYERBADGE_TABLE);
			db.execSQL(CREATE_GUARDIAN_INDEX);
			// The trigger is created after both the Trail and Guardian tables, because its body
			// refers to them.
			db.execSQL(CREATE_TRAIL_TRIGGER);
			
			// Seeding comes after the whole schema exists. It uses the same db handle that
			// SQLiteOpenHelper passed in, not mDb, which is not assigned yet while onCreate runs.
			populateGameSettings(db);
			populateCharacterImages(db);
			populatePlayerBadge(db);
			populatePlayerStats(db);
		} catch (Exception e) {
			Log.e(ERROR_TAG+"onCreate", e.toString());
			// Rethrowing makes the open fail. SQLiteOpenHelper runs onCreate inside a transaction,
			// so a partly built schema is not committed and creation is tried again on the next
			// open.
			throw new IllegalArgumentException (e.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DROP_GAMESETTINGS_TABLE);
		db.execSQL(DROP_TRAIL_TABLE);
		db.execSQL(DROP_GUARDIAN_TABLE);
		db.execSQL(DROP_CHARACTERIMAGE_TABLE);
		db.execSQL(DROP_PLAYERSTATS_TABLE);
		db.execSQL(DROP_PLAYERBADGE_TABLE);
		// SQLite drops a table's indexes and triggers along with it, so onCreate can create them
		// again without "already exists" errors.
		onCreate(db);
	}
	
	private void insertGameSetting(SQLiteDatabase db, String propertyLabel,
			String propertyValue) {
		ContentValues c = new ContentValues();
		c.put(GAMESETTINGS_PROPERTYLABEL_COL, propertyLabel);
		c.put(GAMESETTINGS_PROPERTYVALUE_COL, propertyValue);
		// SQLiteDatabase.insert returns -1 on a constraint failure instead of throwing. A rejected
		// seed row therefore does not reach onCreate's catch block.
		db.insert(GAMESETTINGS_TABLE, null, c);
	}
	
	private void insertCharacterImage(SQLiteDatabase db, Integer markerId, String title, 
			String description, int drawableId) {
		ContentValues c = new ContentValues();
		c.put(CHARACTERIMAGE_MARKERID_COL, markerId);
		c.put(CHARACTERIMAGE_TITLE_COL, title);
		c.put(CHARACTERIMAGE_DESCRIPTION_COL, description);
		c.put(CHARACTERIMAGE_DRAWBLEID_COL, drawableId);
		db.insert(CHARACTERIMAGE_TABLE, null, c);
	}
	
	private void populateGameSettings(SQLiteDatabase db) {
		insertGameSetting(db, GAMESETTING_ISPREMIUMVERSION, "NO");
	}

	private final String CHARACTERIMAGE1_DESC = "Some Description1";
	private final String CHARACTERIMAGE2_DESC = "Some Description2";
	private final String CHARACTERIMAGE3_DESC = "Some Description3";
	private final String CHARACTERIMAGE4_DESC = "Some Description4";
	private final String CHARACTERIMAGE5_DESC = "Some Description5";
	private final String CHARACTERIMAGE6_DESC = "Some Description6";
	private final String CHARACTERIMAGE7_DESC = "Some Description7";
	private final String CHARACTERIMAGE8_DESC = "Some Description8";
	private final String CHARACTERIMAGE9_DESC = "Some Description9";
	private final String CHARACTERIMAGE10_DESC = "Some Description10";
	private final String CHARACTERIMAGE11_DESC = "Some Description11";
	
	private void populateCharacterImages(SQLiteDatabase db) {
		// Each of the markers 100 to 110 maps to exactly one character title and drawable.
		// TREASURE_MARKERID (111) gets no row.
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_100, CHARACTERIMAGE1_TITLE, CHARACTERIMAGE1_DESC, R.drawable.naga);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_101, CHARACTERIMAGE2_TITLE, CHARACTERIMAGE2_DESC, R.drawable.nandi);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_102, CHARACTERIMAGE3_TITLE, CHARACTERIMAGE3_DESC, R.drawable.garuda);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_103, CHARACTERIMAGE4_TITLE, CHARACTERIMAGE4_DESC, R.drawable.vasu);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_104, CHARACTERIMAGE5_TITLE, CHARACTERIMAGE5_DESC, R.drawable.kali);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_105, CHARACTERIMAGE6_TITLE, CHARACTERIMAGE6_DESC, R.drawable.rahu);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_106, CHARACTERIMAGE7_TITLE, CHARACTERIMAGE7_DESC, R.drawable.ketu);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_107, CHARACTERIMAGE8_TITLE, CHARACTERIMAGE8_DESC, R.drawable.gana);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_108, CHARACTERIMAGE9_TITLE, CHARACTERIMAGE9_DESC, R.drawable.raavan);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_109, CHARACTERIMAGE10_TITLE, CHARACTERIMAGE10_DESC, R.drawable.ganesh);
		insertCharacterImage(db, CharacterImageDbLoader.MARKERID_110, CHARACTERIMAGE11_TITLE, CHARACTERIMAGE11_DESC, R.drawable.bhadra);
	}
	
	private void insertPlayerBadge(SQLiteDatabase db, String criteria, Integer startNum, Integer endNum, 
			String badge, String description) {
		ContentValues c = new ContentValues();
		c.put(PLAYERBADGE_CRITERIA_COL, criteria);
		c.put(PLAYERBADGE_STARTNUM_COL, startNum);
		c.put(PLAYERBADGE_ENDNUM_COL, endNum);
		c.put(PLAYERBADGE_BADGE_COL, badge);
		c.put(PLAYERBADGE_DESC_COL, description);
		db.insert(PLAYERBADGE_TABLE, null, c);
	}
	
	private void populatePlayerBadge(SQLiteDatabase db) {
		// The ranges 0 to 5, 6 to 10, 11 to 15 and 16 to 100000 do not overlap for whole-number
		// counts. For example, 7 trails created falls only in 6 to 10, which is Beginner
		// Protector. Each badge's description repeats its badge name.
		insertPlayerBadge(db, PLAYERSTATS_TRAILSCREATED_COL, 0, 5, TREASURE_PROTECTOR_NOVICE, TREASURE_PROTECTOR_NOVICE);
		insertPlayerBadge(db, PLAYERSTATS_TRAILSCREATED_COL, 6, 10, TREASURE_PROTECTOR_BEGINNER, TREASURE_PROTECTOR_BEGINNER);
		insertPlayerBadge(db, PLAYERSTATS_TRAILSCREATED_COL, 11, 15, TREASURE_PROTECTOR_INTERMEDIATE, TREASURE_PROTECTOR_INTERMEDIATE);
		insertPlayerBadge(db, PLAYERSTATS_TRAILSCREATED_COL, 16, 100000, TREASURE_PROTECTOR_EXPERT, TREASURE_PROTECTOR_EXPERT);
		insertPlayerBadge(db, PLAYERSTATS_TREASURESDISCOVERED_COL, 0, 5, TREASURE_HUNTER_NOVICE, TREASURE_HUNTER_NOVICE);
		insertPlayerBadge(db, PLAYERSTATS_TREASURESDISCOVERED_COL, 6, 10, TREASURE_HUNTER_BEGINNER, TREASURE_HUNTER_BEGINNER);
		insertPlayerBadge(db, PLAYERSTATS_TREASURESDISCOVERED_COL, 11, 15, TREASURE_HUNTER_INTERMEDIATE, TREASURE_HUNTER_INTERMEDIATE);
		// The treasure hunter badges use the same four ranges, keyed on treasuresDiscovered
		// instead.
		insertPlayerBadge(db, PLAYERSTATS_TREASURESDISCOVERED_COL, 16, 100000, TREASURE_HUNTER_EXPERT, TREASURE_HUNTER_EXPERT);
	}

	/**
	 * Seeds the single stats row with both counters at zero. Both columns are NOT NULL, so the row
	 * cannot be inserted without them.
	 */
	private void populatePlayerStats(SQLiteDatabase db) {
		ContentValues c = new ContentValues();
		c.put(PLAYERSTATS_TRAILSCREATED_COL, 0);
		c.put(PLAYERSTATS_TREASURESDISCOVERED_COL, 0);
		db.insert(PLAYERSTATS_TABLE, null, c);
	}
	
	/**
	 * Returns the trimmed value, or a default value if it is {@code null} or blank.
	 * @param value the value to trim or replace with the default
	 * @return "-" if {@code value} is null or blank, otherwise the trimmed {@code value}.
	 */
	public static String getValue(String value) {
		// For example, "  abc " yields "abc", while null and "   " both yield "-".
		return value == null || value.trim().length() == 0 ? "-" : value.trim();
	}
	
}
