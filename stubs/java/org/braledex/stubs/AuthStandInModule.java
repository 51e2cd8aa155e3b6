/* Stand-in wiring: Guice bindings of the authentication and session stand-ins (sessions, tokens, realm auth settings). */
package org.braledex.stubs;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.iplanet.dpro.session.service.SessionService;
import com.iplanet.dpro.session.service.SessionServiceConfig;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.service.AMAccountLockout;
import com.sun.identity.authentication.service.AuthenticationMonitor;
import com.sun.identity.shared.debug.Debug;

import java.security.PrivilegedAction;

import org.braledex.openam.authentication.SessionBuilderConfigurator;
import org.braledex.openam.authentication.SessionUpgradeVerifier;
import org.braledex.openam.authentication.service.AuthUtilsWrapper;
import org.braledex.openam.core.CoreServicesWrapper;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.headers.CookieUtilsWrapper;
import org.braledex.openam.services.baseurl.BaseURLProviderFactory;
import org.braledex.openam.session.service.SessionCategorySelector;
import org.braledex.openam.shared.security.whitelist.RedirectUrlValidator;
import org.braledex.openam.sm.config.ConsoleConfigHandler;
import org.braledex.openam.transactions.core.TransactionService;

public class AuthStandInModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SessionService.class).toInstance(SessionService.getInstance());
        bind(SessionServiceConfig.class).in(Singleton.class);
        bind(CoreServicesWrapper.class).in(Singleton.class);
        bind(CoreWrapper.class).in(Singleton.class);
        bind(AuthUtilsWrapper.class).in(Singleton.class);
        bind(SessionUpgradeVerifier.class).in(Singleton.class);
        bind(SessionCategorySelector.class).in(Singleton.class);
        bind(ConsoleConfigHandler.class).in(Singleton.class);
        bind(CookieUtilsWrapper.class).in(Singleton.class);
        bind(BaseURLProviderFactory.class).in(Singleton.class);
        bind(new TypeLiteral<RedirectUrlValidator<String>>() { }).in(Singleton.class);
        bind(AMAccountLockout.Factory.class).to(AMAccountLockout.DefaultFactory.class);
        bind(AuthenticationMonitor.class).in(Singleton.class);
        bind(TransactionService.class).in(Singleton.class);
        bind(new TypeLiteral<PrivilegedAction<SSOToken>>() { })
                .toInstance(() -> SSOTokenManager.getInstance().getAdminToken());
        Multibinder.newSetBinder(binder(), SessionBuilderConfigurator.class);
    }

    @Provides
    @Singleton
    @Named("frRest")
    Debug frRestDebug() {
        return Debug.getInstance("frRest");
    }
}
