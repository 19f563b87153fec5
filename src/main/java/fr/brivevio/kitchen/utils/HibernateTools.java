/*
 * Holds one SessionFactory in a static field. init builds it from the database properties of the
 * given AppConfig, fixed Hibernate settings and seven entity classes, and openSession hands out
 * sessions from it. openSession returns null until init has run.
 */
package fr.brivevio.kitchen.utils;

import fr.brivevio.kitchen.dao.DBPropertyFactory;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.ScreenItemNew;
import fr.brivevio.kitchen.entities.ScreenLineNew;
import fr.brivevio.kitchen.entities.ScreenNew;
import fr.brivevio.kitchen.entities.Supplement;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateTools {

    public static SessionFactory sessionFactory;

    /**
     * Connects to the database of the settings; the tables are created or updated from the entities
     */
    public static void init(AppConfig appConfig) {
        Configuration configuration = new Configuration();
        configuration.addProperties(DBPropertyFactory.create(appConfig));
        // At startup, "update" compares the mapped entities with the existing schema and adds what
        // is missing; it does not drop tables or columns.
        configuration.setProperty("hibernate.hbm2ddl.auto", "update");
        // Binds the session returned by getCurrentSession to the calling thread.
        configuration.setProperty("hibernate.current_session_context_class", "thread");
        // the screens read the collections of their orders after the session is closed
        configuration.setProperty("hibernate.enable_lazy_load_no_trans", "true");
        // Only the classes listed here are mapped; an entity reached through a mapped relation,
        // such as LineOrder from OrderInfo, must also be in the list or building the factory
        // fails.
        configuration.addAnnotatedClass(OrderInfo.class);
        configuration.addAnnotatedClass(LineOrder.class);
        configuration.addAnnotatedClass(Supplement.class);
        configuration.addAnnotatedClass(Item.class);
        configuration.addAnnotatedClass(ScreenNew.class);
        configuration.addAnnotatedClass(ScreenLineNew.class);
        configuration.addAnnotatedClass(ScreenItemNew.class);
        sessionFactory = configuration.buildSessionFactory();
    }

    public static Session openSession() {
        return sessionFactory == null ? null : sessionFactory.openSession();
    }
}
