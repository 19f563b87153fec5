/*
 * Gives entity DAOs one Hibernate Session held in a static field shared by every subclass, plus
 * list, find and transactional save, update and remove on it. Each method reopens that session
 * when it is closed, so closing it through one DAO only makes the next call open a fresh one.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.utils.HibernateTools;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public abstract class AbstractDao<T> {

	/**
	 * Opened once when the class loads; a DAO that closes it leaves it closed for all the others
	 * until their next reopen check.
	 */
	protected static Session s = HibernateTools.openSession();
	protected static SessionFactory sessionFactory = HibernateTools.sessionFactory;

	protected abstract Class<T> classType();

	protected void openSession() {

		if (s == null || (s != null && !s.isOpen())) {
			s = HibernateTools.openSession();
		}
	}

	public void close() {

		if (s != null) {
			s.close();
		}
	}

	public List<T> list() {

		if (!s.isOpen()) {
			openSession();
		}
		// Detaches cached instances so the query rebuilds each entity from the current rows,
		// including changes made by bulk HQL updates.
		s.clear();
		Query query = s.createQuery("from " + classType().getName());

		return query.list();
	}

	public T find(Object _id) {
		if (s == null || !s.isOpen()) {
			openSession();
		}
		return s.find(classType(), _id);
	}

	/**
	 * A null argument is ignored; on failure the active transaction is rolled back and the same
	 * exception is rethrown.
	 */
	public void save(Object o) {

		if (s == null || !s.isOpen()) {
			openSession();
		}

		if (o != null) {
			try {
				Transaction tx = s.beginTransaction();
				s.save(o);
				tx.commit();
			} catch (Exception e) {
				e.printStackTrace();
				if (s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
				throw e;
			}
		}
	}

	public void update(Object o) {

		if (s == null || !s.isOpen()) {
			openSession();
		}

		if (o != null) {
			try {
				Transaction tx = s.beginTransaction();
				s.update(o);
				tx.commit();
			} catch (Exception e) {
				e.printStackTrace();
				if (s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
				throw e;
			}
		}
	}

	public void remove(Object o) {

		if (s == null || !s.isOpen()) {
			openSession();
		}

		if (o != null) {
			try {
				Transaction tx = s.beginTransaction();
				s.remove(o);
				tx.commit();
			} catch (Exception e) {
				e.printStackTrace();
				if (s.getTransaction().isActive()) {
					s.getTransaction().rollback();
				}
				throw e;
			}
		}
	}
}
