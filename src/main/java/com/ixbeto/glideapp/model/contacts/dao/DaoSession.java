/*
 * Builds one session over the shared database. For each of the five entities it clones the
 * DaoConfig that DaoMaster registered, gives the clone an identity scope of the requested type,
 * builds the DAO on it and registers the DAO under its entity class. The session then serves
 * entity-typed calls of its base class through those registrations and hands out the DAOs through
 * getters. Because the configs are clones, one session's entity cache is not seen by another
 * session or by the master.
 */
package com.ixbeto.glideapp.model.contacts.dao;

import android.database.sqlite.SQLiteDatabase;

import com.ixbeto.glideapp.model.contacts.AddressbookContactEmail;
import com.ixbeto.glideapp.model.contacts.AddressbookContactFacebook;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;
import com.ixbeto.glideapp.model.contacts.InviteObject;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity of the address book database.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept after the constructor only so clear() can reach each DAO's identity scope.
     */
    private final DaoConfig glideAddressbookContactDaoConfig;
    private final DaoConfig addressbookContactPhoneDaoConfig;
    private final DaoConfig addressbookContactEmailDaoConfig;
    private final DaoConfig addressbookContactFacebookDaoConfig;
    private final DaoConfig inviteObjectDaoConfig;

    private final GlideAddressbookContactDao glideAddressbookContactDao;
    private final AddressbookContactPhoneDao addressbookContactPhoneDao;
    private final AddressbookContactEmailDao addressbookContactEmailDao;
    private final AddressbookContactFacebookDao addressbookContactFacebookDao;
    private final InviteObjectDao inviteObjectDao;

    /**
     * type decides whether entities read through this session are cached by key; daoConfigMap must
     * hold all five DAO classes.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class DaoMaster did not register, and clone then throws
        // NullPointerException; cloning keeps initIdentityScope from altering the master's shared
        // config.
        glideAddressbookContactDaoConfig = daoConfigMap.get(GlideAddressbookContactDao.class).clone();
        glideAddressbookContactDaoConfig.initIdentityScope(type);

        addressbookContactPhoneDaoConfig = daoConfigMap.get(AddressbookContactPhoneDao.class).clone();
        addressbookContactPhoneDaoConfig.initIdentityScope(type);

        addressbookContactEmailDaoConfig = daoConfigMap.get(AddressbookContactEmailDao.class).clone();
        addressbookContactEmailDaoConfig.initIdentityScope(type);

        addressbookContactFacebookDaoConfig = daoConfigMap.get(AddressbookContactFacebookDao.class).clone();
        addressbookContactFacebookDaoConfig.initIdentityScope(type);

        inviteObjectDaoConfig = daoConfigMap.get(InviteObjectDao.class).clone();
        inviteObjectDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs have an identity scope, since each DAO takes
        // its cache from the config it receives.
        glideAddressbookContactDao = new GlideAddressbookContactDao(glideAddressbookContactDaoConfig, this);
        addressbookContactPhoneDao = new AddressbookContactPhoneDao(addressbookContactPhoneDaoConfig, this);
        addressbookContactEmailDao = new AddressbookContactEmailDao(addressbookContactEmailDaoConfig, this);
        addressbookContactFacebookDao = new AddressbookContactFacebookDao(addressbookContactFacebookDaoConfig, this);
        inviteObjectDao = new InviteObjectDao(inviteObjectDaoConfig, this);

        // Maps each entity class to its DAO so base-class calls such as insert or delete on an
        // entity object reach the right table.
        registerDao(GlideAddressbookContact.class, glideAddressbookContactDao);
        registerDao(AddressbookContactPhone.class, addressbookContactPhoneDao);
        registerDao(AddressbookContactEmail.class, addressbookContactEmailDao);
        registerDao(AddressbookContactFacebook.class, addressbookContactFacebookDao);
        registerDao(InviteObject.class, inviteObjectDao);
    }


    /** Empties the cached entities of all five tables; rows in the database stay. */
    public void clear() {
        glideAddressbookContactDaoConfig.getIdentityScope().clear();
        addressbookContactPhoneDaoConfig.getIdentityScope().clear();
        addressbookContactEmailDaoConfig.getIdentityScope().clear();
        addressbookContactFacebookDaoConfig.getIdentityScope().clear();
        inviteObjectDaoConfig.getIdentityScope().clear();
    }

    public GlideAddressbookContactDao getGlideAddressbookContactDao() {
        return glideAddressbookContactDao;
    }

    public AddressbookContactPhoneDao getAddressbookContactPhoneDao() {
        return addressbookContactPhoneDao;
    }

    public AddressbookContactEmailDao getAddressbookContactEmailDao() {
        return addressbookContactEmailDao;
    }

    public AddressbookContactFacebookDao getAddressbookContactFacebookDao() {
        return addressbookContactFacebookDao;
    }

    public InviteObjectDao getInviteObjectDao() {
        return inviteObjectDao;
    }

}
