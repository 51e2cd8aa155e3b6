/*
 * Builds a Guice injector from two modules and calls the device endpoints' resource, authorization
 * modules and filters directly, with hand-made contexts. session mints an SSO token whose AuthType
 * and NodeType properties pick how the user seems to have logged in. context wraps that token in
 * realm and optional path-user contexts. read, action and filter turn each module's answer into a
 * boolean or a status code. The injector and its DAO are shared by all tests, so the profile test
 * restores the seeded profiles, and the system property set by the authorization tests is cleared
 * in finally.
 */
package org.braledex.openam.core.rest.devices;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionConstants;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.IdType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braledex.http.routing.UriRouterContext;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.*;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.core.rest.devices.authz.OathAuthenticatedAuthzModule;
import org.braledex.openam.core.rest.devices.authz.PushAuthenticatedAuthzModule;
import org.braledex.openam.core.rest.devices.authz.WebAuthnAuthenticatedAuthzModule;
import org.braledex.openam.core.rest.devices.filters.AuthenticatedDeviceFilter;
import org.braledex.openam.core.rest.devices.filters.Specific2FaModuleAuthenticatedAuthzModule;
import org.braledex.openam.core.rest.devices.profile.DeviceProfileResource;
import org.braledex.openam.core.rest.devices.profile.DeviceProfilesDao;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.authz.ResourceOwnerOrSuperUserAuthzModule;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.stubs.StandInsModule;
import org.junit.jupiter.api.Test;

/**
 * The device endpoints from the injector's objects, called as the server's router calls them, with stand-in
 * sessions.
 */
class DevicesTest {
    /**
     * Shared by every test, so DAO data changed through it persists unless a test restores it.
     */
    private static final Injector INJECTOR = Guice.createInjector(new StandInsModule(), new CoreRestDeviceGuiceModule());
    private static final SSOToken ADMIN = SSOTokenManager.getInstance().getAdminToken();
    /**
     * The trailing slash lets a profile's identifier be appended directly to form its resource
     * path.
     */
    private static final String PATH = "users/demo/devices/profile/";
    /**
     * JUnit creates a new instance for each test method, so each test starts with an empty router.
     */
    private final Router router = new Router();

    private static SSOToken session(String user, String realm, String authType, String nodeType) throws Exception {
        String dn = Realms.of(realm).asDN();
        SessionBuilder b = INJECTOR.getInstance(SessionService.class)
                .getSessionBuilder(SessionConstants.CTS_SESSION_CATEGORY, dn);
        // The session's client is the user's universal id in the given realm, which the owner
        // checks compare with the path user.
        b.setClientID(new IdentityUtils().getUniversalId(user, IdType.USER, realm));
        b.setProperty("Organization", dn);
        b.setProperty("AuthType", authType);
        b.setProperty("NodeType", nodeType);
        return SSOTokenManager.getInstance().getToken(b.build());
    }

    private static Context context(SSOToken token, String realm, String pathUser) {
        Context c = new RealmContext(new SSOTokenContext(new RootContext(), token), Realms.of(realm));
        // With no path user the context has no "user" route variable, as when a filter is reached
        // without a user in the path.
        return pathUser == null ? c : new UriRouterContext(c, Map.of("user", pathUser));
    }

    private static Context demo(String authType, String nodeType) throws Exception {
        return context(session("demo", "/", authType, nodeType), "/", "demo");
    }

    private static boolean read(Class<? extends ResourceOwnerOrSuperUserAuthzModule> type, Context c) throws Exception {
        // Only whether read access is granted matters; the resource name "x" is never resolved.
        return INJECTOR.getInstance(type).authorizeRead(c, Requests.newReadRequest("x")).getOrThrow().isAuthorized();
    }

    private static boolean action(String name, Context c, String action) throws ResourceException {
        // The module is looked up by its 2FA name (OATH, Push or WebAuthn), and the action name
        // chooses which rule applies.
        return INJECTOR.getInstance(Key.get(Specific2FaModuleAuthenticatedAuthzModule.class, Names.named(name)))
                .authorizeAction(c, Requests.newActionRequest("x", action)).getOrThrow().isAuthorized();
    }

    /**
     * Returns 200 only if filterRead completes; otherwise the ResourceException's code is
     * returned, such as 403 when access is refused.
     */
    private static int filter(String name, Context c) { // passed on to an empty router: 404
        try {
            INJECTOR.getInstance(Key.get(AuthenticatedDeviceFilter.class, Names.named(name)))
                    .filterRead(c, Requests.newReadRequest("x"), new Router()).getOrThrow();
            return 200;
        } catch (ResourceException e) {
            return e.getCode();
        }
    }

    private List<JsonValue> query(Context c, String path, String filter) throws ResourceException {
        List<JsonValue> results = new ArrayList<>();
        router.handleQuery(c, Requests.newQueryRequest(path).setQueryFilter(QueryFilters.parse(filter)), r -> {
            // Every result's id must equal the identifier field of its content; _rev is put into
            // the returned content so callers can read the revision.
            assertEquals(r.getContent().get("identifier").asString(), r.getId());
            return results.add(r.getContent().put("_rev", r.getRevision()));
        }).getOrThrow();
        return results;
    }

    @Test
    void profilesQueryUpdateDeleteAndHarmlessMistakes() throws Exception {
        router.addRoute("users/{user}/devices/profile",
                Resources.newHandler(INJECTOR.getInstance(DeviceProfileResource.class)));
        DeviceProfilesDao dao = INJECTOR.getInstance(DeviceProfilesDao.class);
        // Snapshot of the seeded profiles, written back in finally so that the other tests see the
        // original data.
        List<JsonValue> seeded = dao.getDeviceProfiles("demo", "/");
        Context c = demo(null, null);
        try {
            assertEquals(2, query(c, PATH, "true").size());
            JsonValue phone = query(c, PATH, "alias eq \"Phone\"").get(0);
            String revision = phone.get("_rev").asString();
            assertEquals(revision, Integer.toString(phone.remove("_rev").hashCode()));
            // The update changes the alias, but selectionCounter stays at the stored 3 instead of
            // the 99 that was sent.
            JsonValue change = json(object(field("alias", "Mine"), field("selectionCounter", 99)));
            // The profile id contains spaces, so it appears encoded as %20 in the path.
            router.handleUpdate(c, Requests.newUpdateRequest(PATH + "demo%20phone%202", change)).getOrThrow();
            assertEquals(3, query(c, PATH, "alias eq \"Mine\"").get(0).get("selectionCounter").asInteger());
            router.handleDelete(c, Requests.newDeleteRequest(PATH + "demo%20phone%202")).getOrThrow();
            assertEquals("Work laptop", query(c, PATH, "true").get(0).get("alias").asString());
            assertEquals(1, dao.getDeviceProfiles("demo", "/").size());
            assertThrows(NotFoundException.class,
                    () -> router.handleDelete(c, Requests.newDeleteRequest(PATH + "demo%20phone%202")).getOrThrow());
            assertThrows(NotFoundException.class,
                    () -> router.handleUpdate(c, Requests.newUpdateRequest(PATH + "x", change)).getOrThrow());
            assertThrows(CreateNotSupportedException.class,
                    () -> router.handleCreate(c, Requests.newCreateRequest(PATH, change)).getOrThrow());
            // Querying a user that does not exist fails with 500.
            assertEquals(500, assertThrows(ResourceException.class,
                    () -> query(c, "users/nobody/devices/profile", "true")).getCode());
        } finally {
            dao.saveDeviceProfiles("demo", "/", seeded);
        }
    }

    @Test
    void ownerOrSuperUserAndUnderLegacyStorageAMethod() throws Exception {
        Class<OathAuthenticatedAuthzModule> oath = OathAuthenticatedAuthzModule.class;
        assertTrue(read(oath, demo(null, null)));
        // A second user's session cannot read the demo user's devices without the super-user check
        // passing.
        assertFalse(read(oath, context(session("bob", "/", "OATH", null), "/", "demo")));
        // Under legacy unprotected storage, the owner also needs a session from the matching 2FA
        // method; the property is cleared in finally.
        System.setProperty(RecoveryCodeStorage.STORAGE_PROPERTY, "LEGACY_UNPROTECTED");
        try {
            // A DataStore login with a blank NodeType is refused. In the next line, OATH listed
            // among the |-separated auth types is enough.
            assertFalse(read(oath, demo("DataStore", " ")));
            assertTrue(read(oath, demo("DataStore|OATH", null)));
            // A realm-qualified auth type is accepted for an owner in /alpha.
            assertTrue(read(oath, context(session("carol", "/alpha", "/alpha:alphaOath", ""), "/alpha", "carol")));
            assertFalse(read(PushAuthenticatedAuthzModule.class, demo("OATH", null)));
            assertTrue(read(PushAuthenticatedAuthzModule.class, demo("PushRegistration", null)));
            // WebAuthn access can also come from the node types: here the second entry of a
            // |-separated NodeType.
            assertTrue(read(WebAuthnAuthenticatedAuthzModule.class, demo(null, "A|WebAuthnAuthentication")));
            assertTrue(read(oath, context(ADMIN, "/", "demo")));
        } finally {
            System.clearProperty(RecoveryCodeStorage.STORAGE_PROPERTY);
        }
    }

    @Test
    void checkNeedsOwnershipOthersAMethodAdminsPassFailuresDeny() throws Exception {
        Context plain = demo("DataStore", null);
        // "check" needs only ownership, while "reset" is refused until the session includes the
        // module's own method, as "/:OATH" does.
        assertTrue(action("OATH", plain, "check"));
        assertFalse(action("OATH", plain, "reset"));
        assertTrue(action("OATH", demo("/:OATH", null), "reset"));
        assertFalse(action("Push", demo("OATH", null), "reset"));
        // A realm admin of /alpha may act on another user's devices there, for any action name.
        assertTrue(action("WebAuthn", context(session("alphaadmin", "/alpha", null, null), "/alpha", "carol"), "x"));
        // Without the Push method the filter answers 403; with an AuthenticatorPush node the
        // request passes through to the empty router, which gives 404.
        assertEquals(403, filter("Push", plain));
        assertEquals(404, filter("Push", demo(null, "AuthenticatorPush")));
        // The admin token passes the filter even with no user in the path.
        assertEquals(404, filter("OATH", context(ADMIN, "/", null)));
        SSOToken ended = session("demo", "/", "OATH", null);
        // Once the token is destroyed, both the action check and the filter deny instead of
        // failing with an error.
        SSOTokenManager.getInstance().destroyToken(ended);
        assertFalse(action("OATH", context(ended, "/", "demo"), "reset"));
        assertEquals(403, filter("OATH", context(ended, "/", null)));
    }
}
