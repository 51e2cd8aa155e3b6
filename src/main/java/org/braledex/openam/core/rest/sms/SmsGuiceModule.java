package org.braledex.openam.core.rest.sms;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;
import com.sun.identity.shared.locale.AMResourceBundleCache;
import com.sun.identity.sm.SchemaType;

import java.util.Locale;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Resources;
import org.braledex.json.resource.Router;

/** Binds the SMS providers' assisted factories and values, the two SMS request handlers and a connection factory. */
public class SmsGuiceModule extends AbstractModule {

    /** Name of the collection provider factory of tree node configurations. */
    public static final String TREE_NODES = "AuthTreeNodeCollectionProvider";
    /** Name of the collection provider factory of circles of trust. */
    public static final String CIRCLES_OF_TRUST = "CircleOfTrustCollectionProvider";
    /** Name of the collection provider factory of identity repositories. */
    public static final String ID_REPOSITORIES = "IdRepoCollectionProvider";
    /** Name of the collection provider factory of global data stores. */
    public static final String GLOBAL_DATA_STORES = "SmsGlobalDataStoreConfigProvider";
    /** Name of the request handler of {@code realm-config} paths. */
    public static final String REALM_CONFIG = "realm-config";
    /** Name of the request handler of {@code global-config} paths. */
    public static final String GLOBAL_CONFIG = "global-config";

    @Override
    protected void configure() {
        // Every collection factory shares one interface and is told apart by its name, which must
        // match the @Named qualifiers in SmsRequestHandler.
        bindCollectionFactory(TREE_NODES, AuthTreeNodeCollectionProvider.class);
        bindCollectionFactory(CIRCLES_OF_TRUST, CircleOfTrustCollectionProvider.class);
        bindCollectionFactory(ID_REPOSITORIES, IdRepoCollectionProvider.class);
        bindCollectionFactory(GLOBAL_DATA_STORES, SmsGlobalDataStoreConfigProvider.class);
        install(new FactoryModuleBuilder().build(SmsSingletonProviderFactory.class));
        install(new FactoryModuleBuilder().build(AuthTreesCollectionProviderFactory.class));
        install(new FactoryModuleBuilder().build(PageNodesCollectionProviderFactory.class));
        install(new FactoryModuleBuilder().build(RestStsResourceProviderFactory.class));
        install(new FactoryModuleBuilder().build(SoapStsResourceProviderFactory.class));
        install(new FactoryModuleBuilder().build(SmsRequestHandlerFactory.class));
        // These names must match the @Named parameters that the request handler injects.
        bind(AMResourceBundleCache.class).annotatedWith(Names.named("AMResourceBundleCache"))
                .toInstance(AMResourceBundleCache.getInstance());
        // Locale.ENGLISH is bound as the default locale for the providers.
        bind(Locale.class).annotatedWith(Names.named("DefaultLocale")).toInstance(Locale.ENGLISH);
    }

    private void bindCollectionFactory(String name, Class<? extends SmsCollectionProvider> provider) {
        // Binds the factory's SmsCollectionProvider result to the given subclass, under a key that
        // includes the name.
        install(new FactoryModuleBuilder()
                .implement(SmsCollectionProvider.class, provider)
                .build(Key.get(SmsCollectionProviderFactory.class, Names.named(name))));
    }

    /**
     * Singleton, so one handler per schema type exists and its built providers are shared by all
     * requests.
     */
    @Provides
    @Singleton
    @Named(REALM_CONFIG)
    SmsRequestHandler realmConfigHandler(SmsRequestHandlerFactory factory,
            SmsSingletonProviderFactory singletonProviderFactory) {
        return factory.create(SchemaType.ORGANIZATION, singletonProviderFactory);
    }

    /**
     * Same factory as realm-config; the GLOBAL type makes the handler register only the global
     * data-store route.
     */
    @Provides
    @Singleton
    @Named(GLOBAL_CONFIG)
    SmsRequestHandler globalConfigHandler(SmsRequestHandlerFactory factory,
            SmsSingletonProviderFactory singletonProviderFactory) {
        return factory.create(SchemaType.GLOBAL, singletonProviderFactory);
    }

    /** Connections by paths starting {@code realm-config/}; the handler found on first use. */
    @Provides
    @Singleton
    ConnectionFactory smsConnectionFactory(@Named(REALM_CONFIG) Provider<SmsRequestHandler> realmConfig) {
        // Only realm-config is routed here; global-config paths cannot be reached through this
        // connection factory.
        Router router = new Router();
        // The provider is called only on the first request, so building the connection factory
        // does not build the realm-config handler.
        router.addRoute(REALM_CONFIG, SmsRequestHandler.deferred(realmConfig::get));
        return Resources.newInternalConnectionFactory(router);
    }
}
