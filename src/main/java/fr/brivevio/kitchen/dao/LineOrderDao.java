/*
 * Reads and changes order lines and their per-screen status rows. A line carries its own status,
 * while each ScreenLineNew row holds the status of that line on one screen; screen-limited reads
 * join those rows and restrict screens with the condition from Utils. Its own reads use the shared
 * AbstractDao session and close it before returning; its writes are single HQL statements
 * committed in their own transaction on the factory's current session, skipped when no factory
 * exists.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.utils.DateUtils;
import fr.brivevio.kitchen.utils.Utils;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class LineOrderDao extends AbstractDao<LineOrder> {
	/**
	 * Reopens the shared session if an earlier read closed it.
	 */
	public LineOrderDao() {
		if (s == null || !s.isOpen()) {
			super.openSession();
		}
	}

	@Override
	protected Class<LineOrder> classType() {
		return LineOrder.class;
	}

	/**
	 * Updates only the line's own status and timestamp; its per-screen rows are changed by the
	 * ScreenLine methods below.
	 */
	public void changeStatusLine(int idLine, String status, Date updatedAt) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update LineOrder L set L.status = :newStatus,  L.updatedAt = :updatedAt where L.id = :idLine ";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setString("newStatus", status).setTimestamp("updatedAt", updatedAt)
					.setInteger("idLine", idLine).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	/**
	 * Returns a line when at least one of its rows on a matching screen is "finished", even if
	 * other screens have not finished it.
	 */
	@SuppressWarnings("unchecked")
	public List<LineOrder> getLinesFinished(int idOrder) {
		if (!s.isOpen()) {
			this.openSession();
		}
		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);

		String hql = "select L from LineOrder L JOIN L.screenLineCollection SL  JOIN SL.idScreen SC  where  "
				+ "L.idOrder = :idOrder  and SL.status = 'finished' " + request_screens_numbers;

		Query query = s.createQuery(hql);
		query.setInteger("idOrder", idOrder);
		// Joining screen rows repeats a line once per matching screen; this keeps one instance per
		// line.
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<LineOrder> list = query.list();
		s.close();
		return list;
	}

	/**
	 * Retourner les lignes dont le service n'est pas 'later' pour le screen ;
	 * si finished, les lignes terminées sont exclues
	 * 
	 */
	@SuppressWarnings("unchecked")
	public List<LineOrder> getLinesNolater(int idOrder, boolean finished) {

		// Passing true drops lines already finished on a matching screen; false keeps them.
		String request_state = finished ? " and SL.status <> 'finished' " : "";

		if (!s.isOpen()) {
			this.openSession();
		}
		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);

		// The explicit null test is needed because timeServed <> 'later' is not true for a null
		// value in SQL, which would otherwise drop lines with no serving time.
		String hql = "select L from LineOrder L JOIN L.screenLineCollection SL  JOIN SL.idScreen SC  where  L.idOrder = :idOrder "
				+ "and (L.timeServed is null or L.timeServed <> 'later') "
				+ request_state + request_screens_numbers
				+ " order by L.id";

		Query query = s.createQuery(hql);
		query.setInteger("idOrder", idOrder);

		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<LineOrder> list = query.list();
		s.close();
		return list;
	}

	/**
	 * Retourner les lignes servies 'later' ou livrées après la date de
	 * préparation, dont le screen line n'est pas terminé pour le screen
	 * 
	 */
	@SuppressWarnings("unchecked")
	public List<LineOrder> getLinesLaterByScreen(int idOrder) {
		if (!s.isOpen()) {
			this.openSession();
		}
		// Adds the later condition, which references :date, so that parameter must be bound below.
		String request_later_lines = getRequestLaterLines();

		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);

		String hql = "select L from LineOrder L JOIN L.screenLineCollection SL  JOIN SL.idScreen SC  where  L.idOrder = :idOrder "
				+ request_later_lines + " and SL.status <> 'finished' " + request_screens_numbers;

		Query query = s.createQuery(hql);
		query.setInteger("idOrder", idOrder);
		query.setParameter("date", DateUtils.getDatePreparation());
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		List<LineOrder> list = query.list();
		s.close();

		return list;
	}

	/**
	 * Same later condition as getLinesLaterByScreen but with no screen join, so lines come back
	 * whatever their screens or screen status.
	 */
	@SuppressWarnings("unchecked")
	public List<LineOrder> getLinesLater(int idOrder) {
		if (!s.isOpen()) {
			this.openSession();
		}
		String request_later_orders = getRequestLaterLines();
		String hql = "select L from LineOrder L where  L.idOrder = :idOrder " + request_later_orders;

		Query query = s.createQuery(hql);
		query.setInteger("idOrder", idOrder);
		query.setParameter("date", DateUtils.getDatePreparation());
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		List<LineOrder> list = query.list();
		s.close();

		return list;
	}

	public void changeStatusScreenLineByScreen(int idLine, String status) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// This form of the condition stands right after "where" in the ScreenNew subquery, so
			// it must be a complete condition on SC by itself.
			String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers, "");
			String hqlUpdate = "update ScreenLineNew SL set SL.status = :status where  SL.idLine= :idLine and SL.idScreen in (select SC.id from ScreenNew SC where "
					+ request_screens_numbers + " )";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setString("status", status).setInteger("idLine", idLine).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	/**
	 * Sets the status of the line on every screen, not just the configured ones.
	 */
	public void changeStatusScreenLine(int idLine, String status) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update ScreenLineNew SL set SL.status = :status where  SL.idLine= :idLine";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setString("status", status).setInteger("idLine", idLine).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	/**
	 * printWarning is reset to 0 here and raised to 1 by setPrintWarning.
	 */
	public void setPrintValid(int idLine) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update LineOrder L set L.printWarning = 0 where L.id = :idLine ";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setInteger("idLine", idLine).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void setPrintWarning(int idLine) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update LineOrder L set L.printWarning = 1 where L.id = :idLine ";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setInteger("idLine", idLine).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void setNbPrint(int idLine) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			Transaction tx = session.beginTransaction();
			// The count is incremented inside the update itself, so no prior read of nbPrint is
			// needed.
			Query query = session.createQuery("update LineOrder L set L.nbPrint = L.nbPrint + 1 where L.id = :id");
			query.setParameter("id", idLine);
			query.executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void validOrderLines(int idOrder, String timeServed) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Lines whose timeServed is null never equal the parameter, so they keep their status.
			String hqlUpdate = "update LineOrder L set L.status = :newStatus where L.idOrder = :idOrder and L.timeServed = :timeServed ";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setString("newStatus", "finished").setInteger("idOrder", idOrder)
					.setString("timeServed", timeServed).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	@SuppressWarnings("unchecked")
	public List<LineOrder> getLinesByOrder(int idOrder) {
		if (!s.isOpen()) {
			this.openSession();
		}
		// Unlike getAllLines, this excludes lines whose lineSuivi is nonzero.
		String hql = "select L from LineOrder L where  L.idOrder = :idOrder and L.lineSuivi = 0";

		Query query = s.createQuery(hql);
		query.setInteger("idOrder", idOrder);
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<LineOrder> list = query.list();
		s.close();
		return list;
	}

	public void deleteAllLine() {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Removes every line in one statement; items pointing at them are not touched here.
			String hqlUpdate = "delete from LineOrder";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void deleteOldLines(Date date) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// ItemDao.deleteOldItems with the same date needs to run first: its subquery finds the
			// items through these lines and matches nothing once they are gone.
			String hqlUpdate = "delete from LineOrder L WHERE L.idOrder IN (select O from OrderInfo O where O.created < :date)";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setParameter("date", date).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void deleteLines(int idOrder) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Likewise, ItemDao.deleteItems for the same order needs these lines to still exist.
			String hqlUpdate = "delete from LineOrder L WHERE L.idOrder IN (select O from OrderInfo O where O.id = :idOrder)";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setParameter("idOrder", idOrder).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	@SuppressWarnings("unchecked")
	public List<LineOrder> getAllLines(int idOrder) {
		if (!s.isOpen()) {
			this.openSession();
		}
		// No screen, hidden or lineSuivi filter: every line of the order.
		String hql = "select L from LineOrder L where L.idOrder = :idOrder ";

		Query query = s.createQuery(hql);
		query.setInteger("idOrder", idOrder);
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<LineOrder> list = query.list();
		s.close();
		return list;
	}

	public void validLine(int idLine, boolean valid) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update LineOrder L set L.valid = :valid where L.id = :idLine ";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setBoolean("valid", valid).setInteger("idLine", idLine).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	/**
	 * Retourne toutes les lignes qui ne sont pas terminées pour l'écran
	 */
	@SuppressWarnings("unchecked")
	public List<LineOrder> getNotFinishedLines(boolean filter_by_valid) {

		if (!s.isOpen()) {
			this.openSession();
		}

		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);
		String request_delivery_date = " (L.idOrder.delivery_date  is null or L.idOrder.delivery_date <= :date) and ";
		// This fragment ends in "and" with no space, which works because the delivery-date
		// fragment starts with one.
		String request_valid = filter_by_valid
				? "L.idOrder.status = 'pending' and L.idOrder.deleted = 0 and L.valid = 0 and"
				: "";

		// Hidden lines are excluded in every case; a line is returned if at least one of its rows
		// on a matching screen is not finished.
		String hql = "select L from LineOrder L JOIN L.screenLineCollection SL  JOIN SL.idScreen SC  where " + request_valid
				+ request_delivery_date + " L.hidden = 0 and SL.status <> 'finished' " + request_screens_numbers;

		Query query = s.createQuery(hql);
		// Orders without a delivery date, or delivered on or before the preparation date, are
		// kept; the rest are left to the later queries.
		query.setParameter("date", DateUtils.getDatePreparation());

		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<LineOrder> list = query.list();
		s.close();

		return list;
	}

	public void changeStatusLinesByOrder(int idOrder, String status) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers, "");
			// Changes the line status only for lines of the order that have a row on a matching
			// screen; lines only on other screens keep theirs.
			String hqlUpdate = "update LineOrder L set L.status = :status where L.idOrder = :idOrder and L.id in (select SL.idLine from ScreenLineNew SL JOIN SL.idScreen SC where "
					+ request_screens_numbers + ")";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setString("status", status).setInteger("idOrder", idOrder).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void changeStatusScreenLinesByOrder(int idOrder, String status) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers, "");
			// Changes the per-screen rows of every line of the order, limited to matching screens;
			// the lines' own status is untouched.
			String hqlUpdate = "update ScreenLineNew SL set SL.status = :status where SL.idScreen in (select SC.id from ScreenNew SC where "
					+ request_screens_numbers
					+ " ) and  SL.idLine in (select L.id from LineOrder L where L.idOrder = :idOrder) ";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setString("status", status).setInteger("idOrder", idOrder).executeUpdate();
			tx.commit();
			session.close();
		}
	}

	public void setValidationColor(int idLine, String validationColor) {
		if (sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update LineOrder L set L.validationColor = :validationColor where L.id = :idLine ";
			Transaction tx = session.beginTransaction();
			session.createQuery(hqlUpdate).setString("validationColor", validationColor).setInteger("idLine", idLine)
					.executeUpdate();
			tx.commit();
			session.close();
		}
	}

	/**
	 * Begins with " and" to follow the idOrder test and needs :date bound by the caller. A line
	 * counts as later if served 'later' or if its order's delivery date is strictly after :date; a
	 * delivery date equal to :date does not qualify, matching the <= kept by getNotFinishedLines.
	 */
	private String getRequestLaterLines() {
		return " and (L.timeServed = 'later' or (L.idOrder.delivery_date  is not null and L.idOrder.delivery_date > :date))";
	}

}
