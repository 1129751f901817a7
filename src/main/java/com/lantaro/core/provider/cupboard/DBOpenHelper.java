/*
 * Opens the feeds2.db database, whose tables Cupboard generates from registered model classes.
 * When the class loads, a static initializer builds a global Cupboard with JSON field converters
 * for several nested types and registers the entity classes once. onCreate asks that global
 * instance to create the tables and onUpgrade asks it to upgrade them. Both paths also delete two
 * older database files, and an upgrade also resets the stored last update time.
 */
package com.lantaro.core.provider.cupboard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lantaro.core.Appz;
import com.lantaro.core.api.feedly.models.CategoryFeedly;
import com.lantaro.core.api.feedly.models.SubscriptionFeedly;
import com.lantaro.core.api.insta.models.InstaLocation;
import com.lantaro.core.api.insta.models.InstaUser;
import com.lantaro.core.cfg.Cfg;
import com.lantaro.core.models.AdContent;
import com.lantaro.core.models.Content;
import com.lantaro.core.models.ContentMedia;
import com.lantaro.core.models.InstaContent;
import com.lantaro.core.models.MixContent;
import com.lantaro.core.provider.cupboard.convert.GenericFieldConverterFactory;
import com.lantaro.core.provider.cupboard.convert.JsonConverter;
import com.lantaro.core.utils.perf.PerfMeasure;

import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

import timber.log.Timber;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DB_FILE = "feeds2.db";
    private static final String OLD_DB_FILE = "ads.db";
    private static final String OLD_DB_FILE2 = "feeds.db";
    private static final int DB_VERSION = 20;

    static {
        PerfMeasure measure = new PerfMeasure("Cupboard static register DAO", 50).start();
        // The global cupboard must be set before the register calls below, because they go to the
        // instance installed here.
        CupboardFactory.setCupboard(new CupboardBuilder().useAnnotations()
                .registerFieldConverter(CategoryFeedly.class, new JsonConverter<CategoryFeedly>(CategoryFeedly.class))
                .registerFieldConverter(ContentMedia.class, new JsonConverter<ContentMedia>(ContentMedia.class))
                .registerFieldConverter(InstaLocation.class, new JsonConverter<InstaLocation>(InstaLocation.class))
                .registerFieldConverterFactory(new GenericFieldConverterFactory())
                .build());
        CupboardFactory.cupboard().register(Content.class);
        CupboardFactory.cupboard().register(MixContent.class);
        CupboardFactory.cupboard().register(InstaContent.class);
        CupboardFactory.cupboard().register(InstaUser.class);
        CupboardFactory.cupboard().register(SubscriptionFeedly.class);
        // AdsDAO builds its compartment from this same global cupboard and queries this table.
        CupboardFactory.cupboard().register(AdContent.class);
        measure.stop();
    }

    public DBOpenHelper(Context context) {
        super(context, DB_FILE, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        dropOldVersions();

        // Creates a table for each class registered in the static block.
        CupboardFactory.cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropOldVersions();

        // Cupboard creates the missing tables and adds new columns for the registered classes,
        // leaving the existing rows in place.
        CupboardFactory.cupboard().withDatabase(db).upgradeTables();

        // Resets the stored last update time to 0 after every schema upgrade.
        Cfg.getInstance().setLastUpdateTime(Appz.getAppContext(), 0);
    }

    private void dropOldVersions() {
        dropOldVersion(OLD_DB_FILE);
        dropOldVersion(OLD_DB_FILE2);
    }

    private void dropOldVersion(String db) {
        try {
            // deleteDatabase returns false when the file is absent and that result is ignored;
            // only a thrown exception takes the catch branch, which just logs.
            Appz.getAppContext().deleteDatabase(db);
            Timber.d("dropOldVersion finished! %s", db);
        } catch (Exception ex) {
            Timber.d("dropOldVersion no old DB. %s", db);
        }
    }
}
