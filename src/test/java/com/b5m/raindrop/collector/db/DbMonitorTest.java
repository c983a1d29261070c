/*
 * Checks two database timing hooks against the shared CollectorManager: DaoGeneralMonitor beans
 * that Spring weaves around a DAO, and MongoTemplateProxyHelper, which builds a cglib subclass of
 * MongoTemplate whose listed methods run through a timing callback or one the caller gives. Each
 * test makes its calls, then reads counts with CollectorManagerTest.sample, which also clears them
 * for the next check.
 */
package com.b5m.raindrop.collector.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.b5m.raindrop.collector.daemon.CollectorManagerTest;
import com.b5m.raindrop.collector.db.hibernate.DaoGeneralMonitor;
import com.b5m.raindrop.collector.db.mongo.MongoTemplateProxyHelper;
import com.github.fakemongo.Fongo;
import com.mongodb.Mongo;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * The DAO aspect in a Spring context with AspectJ auto-proxying, and the MongoTemplate proxy over
 * Fongo, an in-memory MongoDB.
 */
public class DbMonitorTest {

    @BeforeClass
    public static void init() throws Exception {
        // The same setup as CollectorManagerTest, so samples here are triggered by hand.
        CollectorManagerTest.init();
    }

    public static class UserDao extends HibernateDaoSupport {
        public String findName(long id) {
            return "user" + id;
        }
    }

    @Configuration
    @EnableAspectJAutoProxy
    public static class DaoConfig {
        @Bean
        public DaoGeneralMonitor daoMonitor() {
            return new DaoGeneralMonitor("dao", true);
        }

        @Bean
        public DaoGeneralMonitor offMonitor() {
            // Built with the one-argument constructor; the test shows such a monitor records
            // nothing.
            return new DaoGeneralMonitor("off");
        }

        @Bean
        public UserDao userDao() {
            UserDao dao = new UserDao();
            // HibernateDaoSupport refuses to initialize as a bean without a session factory or
            // template; an empty template passes that check, and findName never uses it.
            dao.setHibernateTemplate(new HibernateTemplate());
            return dao;
        }
    }

    public static class Item {
        private String id;
        private String name;

        /**
         * With several constructors Spring Data reads documents back through this no-argument one;
         * the field id is stored as _id, which findById looks up.
         */
        public Item() {
        }

        public Item(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Argument types of the MongoTemplate(Mongo, String) constructor the proxy subclass is built
     * with; args gives matching values.
     */
    private static final Class<?>[] TYPES = { Mongo.class, String.class };

    private static Object[] args() {
        // A new Fongo on each call, so each template starts on an empty in-memory database.
        return new Object[] { new Fongo("test").getMongo(), "test" };
    }

    @Test
    public void daoMethodsAreTimedOnlyByTheEnabledMonitor() throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(DaoConfig.class);
        try {
            UserDao dao = context.getBean(UserDao.class);
            assertEquals("user1", dao.findName(1));
            assertEquals("user2", dao.findName(2));
        } finally {
            context.close();
        }
        Map<String, Long> values = CollectorManagerTest.sample();
        // Both findName calls, each timed once by the enabled monitor only.
        assertEquals(Long.valueOf(2), values.get("dao.latency.count"));
        assertFalse(values.containsKey("off.latency.count"));
    }

    @Test
    public void listedMongoTemplateMethodsAreTimed() throws Exception {
        // Built from a name only, so it times its own default list of methods under mongo.latency.
        MongoTemplate template = new MongoTemplateProxyHelper("mongo").proxy(MongoTemplate.class, TYPES, args());
        template.insert(new Item("1", "a"), "items");
        template.insert(new Item("2", "b"), "items");
        // insert is not listed, but it runs through the listed execute(String, CollectionCallback).
        CollectorManagerTest.sample();

        // The sample above discarded the insert timings, so the count below covers only the three
        // finds.
        assertEquals(2, template.findAll(Item.class, "items").size());
        Query query = new Query(Criteria.where("name").is("b"));
        assertEquals("b", template.findOne(query, Item.class, "items").getName());
        assertEquals("a", template.findById("1", Item.class, "items").getName());
        // getDb is not listed and calls no listed method.
        assertEquals(2, template.getDb().getCollection("items").count());
        // Three: one each for findAll, findOne and findById, none for getDb.
        assertEquals(Long.valueOf(3), CollectorManagerTest.sample().get("mongo.latency.count"));
    }

    @Test
    public void customCallbackGetsOnlyTheListedMethods() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        MethodInterceptor callback = new MethodInterceptor() {
            @Override
            public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
                calls.incrementAndGet();
                // invokeSuper runs the real MongoTemplate method on the proxy without going back
                // through the callback.
                return proxy.invokeSuper(obj, args);
            }
        };
        // Methods are listed in their toGenericString form, so this set selects only
        // findAll(Class, String).
        String findAll = MongoTemplate.class.getMethod("findAll", Class.class, String.class).toGenericString();
        MongoTemplate template = new MongoTemplateProxyHelper(Collections.singleton(findAll), callback)
                .proxy(MongoTemplate.class, TYPES, args());
        template.insert(new Item("1", "a"), "items");
        // With only findAll listed, insert reaches the callback by no path, not even through
        // execute.
        assertEquals(0, calls.get());
        assertEquals(1, template.findAll(Item.class, "items").size());
        assertEquals(1, calls.get());
        // The given callback replaces the timing one, so no mongo.latency count appears.
        assertNull(CollectorManagerTest.sample().get("mongo.latency.count"));
    }
}
