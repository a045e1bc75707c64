/*
 * Moves the demo account's data into a real account, working through the shared DataAdapter
 * singleton and a LocalDatabase instance opened only while copying. migrateDemoData first sorts
 * the mail and uid pair into three cases: both demo, neither demo, or exactly one demo. For a real
 * account, records stored under the fixed demo user id are copied in a chain of subjects, lessons,
 * cards and statistics, and each step skips ids the target user already has. The demo media folder
 * is then renamed onto the regular media path. The result is a status code (-1, 0, -2 or -10) or
 * the value returned by insertUser.
 */
package de.tellalin.TellaLin_android.cloud;

import android.content.Context;

import de.tellalin.TellaLin_android.data.DataAdapter;
import de.tellalin.TellaLin_android.data.GlobalData;
import de.tellalin.TellaLin_android.data.LocalDatabase;
import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.AppConfig;
import de.tellalin.TellaLin_android.model.Book;
import de.tellalin.TellaLin_android.model.Card;
import de.tellalin.TellaLin_android.model.Course;
import de.tellalin.TellaLin_android.model.LearnSession;
import de.tellalin.TellaLin_android.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DemoMigrator {
    /**
     * Set only inside migrateDemoData when the demo database file exists; LocalDatabase.release()
     * runs after the copy, but this field is not cleared.
     */
    private LocalDatabase database;
    private DataAdapter dataAdapter;
    private static volatile DemoMigrator instance = null;

    //region #---- Constructor -------------------------------------------------------------------
    private DemoMigrator(Context context) {
        dataAdapter = DataAdapter.getInstance(context);
    }

    /**
     * Once an instance exists it is returned as is, so only the first caller's Context reaches
     * DataAdapter.getInstance.
     */
    public static DemoMigrator getInstance(Context context) {
        if (instance == null)
            instance = new DemoMigrator(context);
        return instance;
    }

    /**
     * Resets the DataAdapter singleton first, so the next getInstance builds a DemoMigrator with a
     * fresh adapter; a Throwable from finalize is printed and the instance is still cleared.
     */
    public static void release() {
        DataAdapter.resetInstance();
        if (instance != null) {
            try {
                instance.finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            instance = null;
        }
    }
    //endregion Constructor

    public long migrateDemoData(Context context, String uid, String mail) throws Throwable {
        // True when mail and uid are both the demo values or both are not; e.g. mail "demo" with
        // any other uid means exactly one is demo, and control jumps to the licensed-card check at
        // the end.
        if ((mail.equals("demo") && uid.equals("demo-653-4ad7-4f6c-87b6-b900fd044eea")) ||
                (!mail.equals("demo") && !uid.equals("demo-653-4ad7-4f6c-87b6-b900fd044eea"))) {
            // Demo login: this branch only ensures a user row for the demo account exists and
            // copies no records.
            if (mail.equals("demo") && uid.equals("demo-653-4ad7-4f6c-87b6-b900fd044eea")) {
                String demoUid = dataAdapter.getUserIdByMail(mail);
                String demoMail = dataAdapter.findUserId(uid, true);
                // -1 when the stored rows already map the demo mail to this uid and back.
                if (demoUid.equals(uid) && demoMail.equals(mail))
                    return -1;
                // An id of 32 or more characters already stored for the demo mail stops the method
                // with 0 and no insert.
                if (demoUid.length() >= 32)
                    return 0;
                AppConfig appConfig = new AppConfig();
                appConfig.Mail = mail; appConfig.id = uid;
                // The insertUser result is returned directly, so the caller sees that value rather
                // than one of the status codes.
                return dataAdapter.insertUser(appConfig);
            }
            // Real login: the value findUserId(uid, true) returns is compared against mail below.
            String existingMail = dataAdapter.findUserId(uid, true);
            // An insert is needed when the stored value is shorter than 5 characters and has no
            // '@' (an empty string, for instance), or differs from mail; a matching stored mail
            // skips the whole copy and the method returns -1.
            if ((existingMail.length() < 5 && !existingMail.contains("@")) || !existingMail.equals(mail)) {
                AppConfig appConfig = new AppConfig();
                appConfig.Mail = mail; appConfig.id = uid;
                // An insert count below 1 aborts with 0 before any demo data is touched.
                if (dataAdapter.insertUser(appConfig) < 1)
                    return 0;

                // Without a demo database file there is nothing to copy, and the method ends with
                // -1.
                File demoDatabaseFile = new File(GlobalData.getDemoDatabasePath(context));
                if (demoDatabaseFile.exists()) {
                    database = LocalDatabase.getInstance(context);
                    // Collects insert count mismatches; copying continues after a mismatch, so
                    // later record types are still attempted.
                    boolean failed = false;
                    try {
                    List<Book> books = database.getSubjects("demo-653-4ad7-4f6c-87b6-b900fd044eea");
                    if ((books != null) && (books.size() > 0)) {
                        List<String> bookUIds = dataAdapter.getSubjectIds(uid, false);
                        ArrayList<Book> newBooks = new ArrayList<>();
                        for (int i = 0; i < books.size(); i ++) {
                            if (!bookUIds.contains(books.get(i).uId)) {
                                // Subjects and statistics get their UserId switched to uid;
                                // lessons and cards below only have their sync dates reset.
                                books.get(i).UserId = uid; books.get(i).SyncDate = 0;
                                newBooks.add(books.get(i));
                            }
                        }
                        if (newBooks.size() > 0) {
                            // A count that differs from the list size logs the size and sets
                            // failed, which later yields -2.
                            if (dataAdapter.insertSubjects(newBooks, false) != newBooks.size()) {
                                AppLogger.logInfo("dataAdapter.AddSubjectsForSync", "Size of subjects: " + newBooks.size());
                                failed = true;
                            }
                        }
                        // Lessons are read only when subjects were found, cards only when lessons
                        // were found, and statistics only when cards were found; an empty level
                        // skips everything nested under it.
                        List<Course> courses = database.getLessons("demo-653-4ad7-4f6c-87b6-b900fd044eea");
                        if ((courses != null) && (courses.size() > 0)) {
                            List<String> courseUIds = dataAdapter.getLessonIds(uid, false);
                            ArrayList<Course> newCourses = new ArrayList<>();
                            for (int i = 0; i < courses.size(); i ++) {
                                if (!courseUIds.contains(courses.get(i).uId)) {
                                    courses.get(i).SyncDate = 0;
                                    newCourses.add(courses.get(i));
                                }
                            }
                            if (newCourses.size() > 0) {
                                if (dataAdapter.insertLessons(newCourses, false) != newCourses.size()) {
                                    AppLogger.logInfo("dataAdapter.AddLessonsForSync", "Size of lessons: " + newCourses.size());
                                    failed = true;
                                }
                            }
                            List<Card> cards = database.getCards("demo-653-4ad7-4f6c-87b6-b900fd044eea");
                            if ((cards != null) && (cards.size() > 0)) {
                                List<String> cardUIds = dataAdapter.getCardIds(uid, false);
                                // All known content ids are passed to insertCards along with the
                                // new cards, and each copied card's Content also has SyncDateCont
                                // reset.
                                List<String> contentUIds = dataAdapter.getContentIds();
                                ArrayList<Card> newCards = new ArrayList<>();
                                for (int i = 0; i < cards.size(); i ++) {
                                    if (!cardUIds.contains(cards.get(i).uId)) {
                                        cards.get(i).SyncDate = 0; cards.get(i).Content.SyncDateCont = 0;
                                        newCards.add(cards.get(i));
                                    }
                                }
                                if (newCards.size() > 0) {
                                    if (dataAdapter.insertCards(newCards, contentUIds, false) != newCards.size()) {
                                        AppLogger.logInfo("dataAdapter.AddCardsForSync", "Size of cards: " + newCards.size());
                                        failed = true;
                                    }
                                }
                                List<LearnSession> statistics = database.getStatistics("demo-653-4ad7-4f6c-87b6-b900fd044eea");
                                if ((statistics != null) && (statistics.size() > 0)) {
                                    List<String> statsUIds = dataAdapter.getStatisticIds(uid, true);
                                    ArrayList<LearnSession> newStats = new ArrayList<>();
                                    for (int i = 0; i < statistics.size(); i ++) {
                                        if (!statsUIds.contains(statistics.get(i).uId)) {
                                            statistics.get(i).UserId = uid; statistics.get(i).SyncDate = 0;
                                            newStats.add(statistics.get(i));
                                        }
                                    }
                                    if (newStats.size() > 0) {
                                        if (dataAdapter.insertStatistics(newStats) != newStats.size()) {
                                            AppLogger.logInfo("dataAdapter.AddStatisticsForSync", "Size of statistics: " + newStats.size());
                                            failed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    } finally {
                    // Runs even when a read or insert throws, so the LocalDatabase instance is
                    // released before the exception leaves the method.
                    LocalDatabase.release();
                    }
                    // -2 is returned before cleanup or the media move, so the demo files stay in
                    // place after a partial copy.
                    if (failed)
                        return -2;
                    // A cleanup failure gives 0, and the media folder is not moved.
                    if (!AppUtils.cleanupDemoFiles(context))
                        return 0;
                    File demoStorage = new File(GlobalData.getMediaDemoPath(context));
                    // A missing demo media folder and an already existing media folder both end
                    // with -1, so an existing target is never replaced.
                    if (!demoStorage.exists())
                        return -1;
                    File storageDir = new File(GlobalData.getMediaPath(context));
                    if (storageDir.exists())
                        return -1;
                    // renameTo moves the whole demo media folder onto the media path in one call;
                    // false gives 0.
                    if (!demoStorage.renameTo(storageDir))
                        return 0;
                }
            }
            // -1 is also the result after the media folder has been moved.
            return -1;
        }
        // Only one of mail and uid belongs to the demo account
        if (dataAdapter.countLicensedCards(uid) > 0)
            return -10;
        // A licensed card for uid returns -10 without deleting anything; otherwise files in the
        // storage dir whose names start with "DaA20_" followed by uid are deleted, and -10 is
        // returned as well.
        File[] fileList;
        try {
            File f = new File(GlobalData.getStorageDir(context));
            fileList = f.listFiles();
            // Walks the listing from the last entry to the first; the result of each delete is not
            // checked.
            for (int i = fileList.length - 1; i >= 0; --i)
                if (fileList[i].getName().startsWith("DaA20_" + uid))
                    fileList[i].delete();
        } catch (Exception ex) {
            // best-effort cleanup, failures are ignored
        }
        return -10;
    }
}
