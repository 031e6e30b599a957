/*
 * Gives one DAO for each of the six entity types, all sharing one database and one identity-scope
 * type. The constructor runs in a fixed order for each entity. It clones that entity's config from
 * the master's map, initialises the identity scope on the copy, builds the DAO on that copy, and
 * registers it under the entity class. Because only the clone is changed, scopes do not leak
 * between sessions or into the master's map. clear() empties all six caches without touching the
 * stored rows.
 */
package com.ixbeto.glideapp.model.db;

import android.database.sqlite.SQLiteDatabase;

import com.ixbeto.glideapp.model.CachedVideoMessagesFiles;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.NonRelevantGlideIds;
import com.ixbeto.glideapp.model.UsersThread;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Copies of the configs kept for this session only, held so that clear() can reach each
     * identity scope.
     */
    private final DaoConfig userConfig;
    private final DaoConfig threadConfig;
    private final DaoConfig messageConfig;
    private final DaoConfig usersThreadConfig;
    private final DaoConfig cachedVideoFilesConfig;
    private final DaoConfig nonRelevantIdsConfig;

    /**
     * Each DAO is created once here and returned by its getter for the whole life of the session.
     */
    private final GlideUserDao glideUserDao;
    private final GlideThreadDao glideThreadDao;
    private final GlideMessageDao glideMessageDao;
    private final UsersThreadDao usersThreadDao;
    private final CachedVideoMessagesFilesDao cachedVideoMessagesFilesDao;
    private final NonRelevantGlideIdsDao nonRelevantGlideIdsDao;

    /**
     * daoConfigMap must hold an entry for each of the six DAO classes. A missing key gives null,
     * and the clone call on that null fails.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope keeps the scope private to this session. Other sessions
        // built from the same map each get their own copy.
        userConfig = daoConfigMap.get(GlideUserDao.class).clone();
        // type decides how loaded entities are cached for this DAO, for example
        // IdentityScopeType.Session as chosen by DaoMaster.newSession().
        userConfig.initIdentityScope(type);

        threadConfig = daoConfigMap.get(GlideThreadDao.class).clone();
        threadConfig.initIdentityScope(type);

        messageConfig = daoConfigMap.get(GlideMessageDao.class).clone();
        messageConfig.initIdentityScope(type);

        usersThreadConfig = daoConfigMap.get(UsersThreadDao.class).clone();
        usersThreadConfig.initIdentityScope(type);

        cachedVideoFilesConfig = daoConfigMap.get(CachedVideoMessagesFilesDao.class).clone();
        cachedVideoFilesConfig.initIdentityScope(type);

        nonRelevantIdsConfig = daoConfigMap.get(NonRelevantGlideIdsDao.class).clone();
        nonRelevantIdsConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its scope, because each DAO takes its
        // config at construction time.
        glideUserDao = new GlideUserDao(userConfig, this);
        glideThreadDao = new GlideThreadDao(threadConfig, this);
        glideMessageDao = new GlideMessageDao(messageConfig, this);
        usersThreadDao = new UsersThreadDao(usersThreadConfig, this);
        cachedVideoMessagesFilesDao = new CachedVideoMessagesFilesDao(cachedVideoFilesConfig, this);
        nonRelevantGlideIdsDao = new NonRelevantGlideIdsDao(nonRelevantIdsConfig, this);

        // Maps entity classes to DAOs, so session-level calls that take only an entity or an
        // entity class can find the right DAO.
        registerDao(GlideUser.class, glideUserDao);
        registerDao(GlideThread.class, glideThreadDao);
        registerDao(GlideMessage.class, glideMessageDao);
        registerDao(UsersThread.class, usersThreadDao);
        registerDao(CachedVideoMessagesFiles.class, cachedVideoMessagesFilesDao);
        registerDao(NonRelevantGlideIds.class, nonRelevantGlideIdsDao);
    }
    
    /**
     * Only the in-memory caches are emptied. Later loads build new objects from the database, so
     * references held from before no longer match what a load returns.
     */
    public void clear() {
        userConfig.getIdentityScope().clear();
        threadConfig.getIdentityScope().clear();
        messageConfig.getIdentityScope().clear();
        usersThreadConfig.getIdentityScope().clear();
        cachedVideoFilesConfig.getIdentityScope().clear();
        nonRelevantIdsConfig.getIdentityScope().clear();
    }

    public GlideUserDao getGlideUserDao() {
        return glideUserDao;
    }

    public GlideThreadDao getGlideThreadDao() {
        return glideThreadDao;
    }

    public GlideMessageDao getGlideMessageDao() {
        return glideMessageDao;
    }

    public UsersThreadDao getUsersThreadDao() {
        return usersThreadDao;
    }

    public CachedVideoMessagesFilesDao getCachedVideoMessagesFilesDao() {
        return cachedVideoMessagesFilesDao;
    }

    public NonRelevantGlideIdsDao getNonRelevantGlideIdsDao() {
        return nonRelevantGlideIdsDao;
    }

}
