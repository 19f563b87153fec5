/*
 * Reads and changes Item rows. Its own reads run on the shared AbstractDao session, join each item
 * to its screens so the screen condition from Utils can filter them, and close that session before
 * returning, so the returned items are detached. Its own writes are single HQL update or delete
 * statements, each committed in its own transaction on the factory's current session and skipped
 * when no factory exists.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.utils.DateUtils;
import fr.brivevio.kitchen.utils.Utils;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class ItemDao extends AbstractDao<Item> {
	public ItemDao() {
		if (s == null || !s.isOpen()) {
			super.openSession();
		}
	}

	@Override
	protected Class<Item> classType() {
		return Item.class;
	}

	/**
	 * Sets status "finished" on every item of the given line in one statement; items already
	 * loaded in a session keep their old status until reloaded.
	 */
	public void validItems(int idLine) {

		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update Item I set I.status = :newStatus where I.idLine = :idLine";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setString("newStatus", "finished").setInteger("idLine", idLine)
					.executeUpdate();
			tx.commit();
			session.close();
		}

	}

	@SuppressWarnings("unchecked")
	public List<Item> getItems(int idLine) {
		if (!s.isOpen()) {
			this.openSession();
		}
		// The returned condition is appended right after the idLine test, so it must continue the
		// where clause.
		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);
		Query query = s.createQuery(
				"select I from Item I JOIN I.screenItemCollection SI  JOIN SI.idScreen SC where I.idLine = :idLine "
						+ request_screens_numbers);
		query.setInteger("idLine", idLine);
		// An item linked to several matching screens comes back once per join row; this collapses
		// them to one instance each.
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<Item> list = query.list();
		// After this close, associations not yet loaded on the returned items can no longer be
		// fetched lazily.
		s.close();
		return list;
	}

	public void deleteAllItem() {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "delete from Item";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void deleteOldItems(Date date) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// The subquery finds items through lines whose order was created before the date, so
			// this must run before LineOrderDao.deleteOldLines removes those lines, or no item
			// matches.
			String hqlUpdate = "delete from Item I WHERE I.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.created < :date)";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setParameter("date", date).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void deleteItems(int idOrder) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "delete from Item I WHERE I.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.id = :idOrder)";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setParameter("idOrder", idOrder).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void changeStateItem(int idItem, String state, Date updatedAt) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update Item I set I.status = :newStatus, I.updatedAt = :updatedAt where I.id = :idItem";
			Transaction tx = session.beginTransaction();
			// setTimestamp keeps both the date and the time of updatedAt.
			session.createQuery(hqlUpdate).setString("newStatus", state).setTimestamp("updatedAt", updatedAt)
					.setInteger("idItem", idItem).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void validItem(int idItem, boolean valid) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update Item I set I.valid = :valid where I.id = :idItem";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setBoolean("valid", valid).setInteger("idItem", idItem).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	/**
	 * Retourne toutes les items qui ne sont pas terminées pour l'écran
	 *
	 * @param filter_request_by_state limite aux commandes en attente, non supprimées et non validées
	 */
	@SuppressWarnings("unchecked")
	public List<Item> getNoFinishedItems(boolean filter_request_by_state) {
		// Each fragment ends with "and" so the pieces join into one where clause; with the filter
		// on it reads: order pending and not deleted, item not valid, delivery date null or not
		// after :date, status not "finished", then the screen condition.
		String request_valid = filter_request_by_state
				? "I.idLine.idOrder.status = 'pending' and I.idLine.idOrder.deleted = 0 and I.valid = 0 and " : "";
		if (!s.isOpen()) {
			this.openSession();
		}

		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);
		String request_delivery_date = " (I.idLine.idOrder.delivery_date  is null or I.idLine.idOrder.delivery_date <= :date) and ";
		Query query = s.createQuery("select I from Item I JOIN I.screenItemCollection SI  JOIN SI.idScreen SC where "
				+ request_valid + request_delivery_date + " I.status <> :status " + request_screens_numbers);
		query.setString("status", "finished");
		// Orders with no delivery date always pass; others only when delivery is on or before the
		// preparation date from DateUtils.
		query.setParameter("date", DateUtils.getDatePreparation());
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<Item> list = query.list();
		s.close();

		return list;
	}

	public void setValidationColor(int idItem, String validationColor) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update Item I set I.validationColor = :validationColor where I.id = :idItem";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setString("validationColor", validationColor).setInteger("idItem", idItem)
					.executeUpdate();
			tx.commit();
			session.close();
		}
	}
}
