/*
 * Reads and updates OrderInfo rows, and the ScreenItemNew rows tied to them, through HQL for the
 * kitchen screens. The listing and counting methods call openSession when s is not open, build
 * their query from shared private fragments, and close s before returning. The update and delete
 * methods instead take the factory's current session, run one bulk statement in its own
 * transaction, commit and close, and do nothing when sessionFactory is null. Fragments that
 * mention :date rely on callers binding it to getDatePreparation, which splits orders into due now
 * and deferred. setOrderUpdateDate and getLastUpdatedOrderDate share Utils.token to tell updates
 * stamped with this token apart from others.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class OrderDao extends AbstractDao<OrderInfo> {
	
	public OrderDao() {
		// Opens only when s is missing or closed, so one that is still open is reused.
		if (s == null || s!= null && !s.isOpen()) {
			super.openSession();
		}
	}

	@Override
	protected Class<OrderInfo> classType() {
		return OrderInfo.class;
	}
	
	/**
	 * Writes the given status as is, with no check against the values the queries look for
	 * (pending, finished, finished_later, closed, closed_later, send_bipper); an unknown id
	 * updates no row and raises nothing.
	 */
	public void changeStatusOrder(int idOrder, String status) {
		
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "update OrderInfo O set O.status = :newStatus where O.id = :idOrder ";
			Transaction tx = session.beginTransaction();
			session.createQuery( hqlUpdate )
					.setString("newStatus", status)
					.setInteger("idOrder", idOrder)
					.executeUpdate();
			tx.commit();
			session.close();
		}
		
	  }
	
	public void closeOrder(int idOrder) {
		
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Status and closedAt change in one statement, so getFinishedOrders and
			// getClosedOrders see the order as closed and timestamped at once.
			String hqlUpdate = "update OrderInfo O set O.status = :newStatus, O.closedAt = :closedAt where O.id = :idOrder ";
			Transaction tx = session.beginTransaction();
			Query q = session.createQuery( hqlUpdate );
			q.setParameter( "newStatus", "closed" )
					.setParameter("idOrder", idOrder)
					.setParameter( "closedAt", new Date());
			q.executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	public void recallOrder(int idOrder) {
		
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Puts the order back to pending and sets recallBipper to 1; since
			// getOrdersLaters_Pending keeps only recallBipper = 0, a recalled order drops out of
			// that deferred list but can still match getOrdersByLine.
			String hqlUpdate = "update OrderInfo O set O.status = :newStatus, O.recallBipper = 1 where O.id = :idOrder ";
			Transaction tx = session.beginTransaction();
			session.createQuery( hqlUpdate )
					.setString("newStatus", "pending")
					.setInteger("idOrder", idOrder)
					.executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * Lister les commandes différées en attente (pour l'écran)
	 * @return
	 */
	public List<OrderInfo> getOrdersLaters_Pending(){
		if (!s.isOpen()) {
			openSession();
		}
		String request_later_orders = getRequestLaterOrdersByLines();
		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);
		// An order is listed when a line is served later or its delivery date lies past the
		// cutoff, it has a screen line not yet finished on a screen kept by the Utils fragment,
		// and recallBipper is 0.
		String sql = "select O from OrderInfo O JOIN O.lineOrderCollection L JOIN L.screenLineCollection SL  "
				+"JOIN SL.idScreen SC "
				+"where O.recallBipper = 0 and O.deleted = 0 "+ request_later_orders
				+ " and SL.status <> 'finished' " + request_screens_numbers;
		Query query = s.createQuery(sql);
		// Only :date needs binding because the by-lines fragment, unlike getRequestLaterOrders,
		// has no :status.
		query.setTimestamp("date",getDatePreparation());
		// The joins yield one row per matching screen line, so an order with three such lines
		// comes back three times; DISTINCT_ROOT_ENTITY folds them into one OrderInfo each.
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}	
	
	/**
	 * Lister les commandes par ligne pour la vue ligne
	 * @return
	 */
	public List<OrderInfo> getOrdersByLine(){
		if (!s.isOpen()) {
			openSession();
		}
		String request_delivery_date = getRequestDeliveryDate();
		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);
		// Pending orders due now: with the cutoff at 12:20, an order due at 12:15 or with no
		// delivery date is kept and one due at 12:30 is left for the deferred list.
		String sql = "select O from OrderInfo O JOIN O.lineOrderCollection L JOIN L.screenLineCollection SL  "
				+"JOIN SL.idScreen SC "
				+"where O.status = 'pending' and O.deleted = 0 and SL.status <> 'finished' " + request_screens_numbers
				+ request_delivery_date;
		Query query = s.createQuery(sql);
		query.setTimestamp("date",getDatePreparation());
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();		
		s.close();
		return list;
	}
	
	/**
	 * Lister les commandes doléances d'une date X (pour l'historique) dans la vue ligne
	 * @param myDate : la date de la liste souhaitée
	 * @return
	 */
	public List<OrderInfo> getOrdersHistoryByDate(Date myDate){
		if (!s.isOpen()) {
			openSession();
		}
		// Only the calendar day of myDate is used; its time of day plays no part.
		Calendar cal = Calendar.getInstance();		
		cal.setTime(myDate);
		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);
		// Unlike getOrdersByLine there is no status filter, and only screen lines already finished
		// count, newest created first.
		String sql = "select O from OrderInfo O JOIN O.lineOrderCollection L JOIN L.screenLineCollection SL  "
				+"JOIN SL.idScreen SC "
				+"where O.deleted = 0 and year(O.created) = :year and month(O.created) = :month and DAY(O.created) = :day"
				+ " and SL.status = 'finished' " + request_screens_numbers + " order by O.created desc";
		Query query = s.createQuery(sql);
		query.setInteger("year", cal.get(Calendar.YEAR));
		// Calendar months start at 0 while HQL month() returns 1 to 12, so a March date gives
		// MONTH 2 and binds 3.
		query.setInteger("month", cal.get(Calendar.MONTH) + 1);
		query.setInteger("day", cal.get(Calendar.DAY_OF_MONTH));
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}
	
	/**
	 * Lister les commandes différées en attente
	 * @return
	 */
	public List<OrderInfo> getLaterOrders(){
		if (!s.isOpen()) {
			openSession();
		}
		String request_later_orders = getRequestLaterOrders();
		// Deferred means status finished_later or a delivery date past the cutoff; only lines with
		// lineSuivi 0 take part in the join.
		Query query = s.createQuery("select O from OrderInfo O JOIN O.lineOrderCollection L  where O.deleted = 0 " + request_later_orders
				+ " and L.lineSuivi = 0");
		// Both placeholders of getRequestLaterOrders must be bound here, :status and :date.
		query.setString("status","finished_later");		
		query.setTimestamp("date",getDatePreparation());
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}
	
	
	
	/**
	 * Lister les commandes en attente
	 * @return
	 */
	public List<OrderInfo> getPendingOrders(){
		if (!s.isOpen()) {
			openSession();
		}
		String request_delivery_date = getRequestDeliveryDate();
		// Pending orders that are undated or due by the cutoff, limited to lines with lineSuivi 0.
		Query query = s.createQuery("select O from OrderInfo O JOIN O.lineOrderCollection L where O.deleted = 0 and O.status = :status and L.lineSuivi = 0 " + request_delivery_date);
		query.setString("status","pending");
		query.setTimestamp("date",getDatePreparation());
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}
	
	/**
	 * Lister toutes les commandes terminés non encore cloturées
	 * @return
	 */
	public List<OrderInfo> getFinishedOrders(List<String> typesOrder){
		if (!s.isOpen()) {
			openSession();
		}
		// A null or empty typesOrder adds no type filter, so every type is returned.
		String request_type_order = getRequestTypeOrder(typesOrder);
		String request_delivery_date = getRequestDeliveryDate();
		// No join here, so no duplicate roots and no DISTINCT transformer; any status other than
		// closed and closed_later matches.
		Query query = s.createQuery("select O from OrderInfo O where O.deleted = 0 and O.status not in ('closed', 'closed_later') " + request_type_order
				+ request_delivery_date);
		query.setParameter("date", getDatePreparation());		
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}
	
	
	/**
	 * Lister toutes les commandes doléances
	 * @return
	 */
	public List<OrderInfo> getOldOrders(){
		if (!s.isOpen()) {
			openSession();
		}
		// No date or line filter, so the result covers every stored order in these statuses.
		Query query = s.createQuery("select O from OrderInfo O where O.deleted = 0 and "
				+ " O.status in ('finished_later', 'closed_later', 'finished', 'closed', 'send_bipper')");		
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}
	
	/**
	 * Lister toutes les commandes doléances d'une date x
	 * @return
	 */
	public List<OrderInfo> getOldOrdersByDate(Date myDate){
		if (!s.isOpen()) {
			openSession();
		}
		Calendar cal = Calendar.getInstance();		
		cal.setTime(myDate);
		// Same status set as getOldOrders, limited to one calendar day of created and to orders
		// having a line with lineSuivi 0, newest first.
		Query query = s.createQuery("select O from OrderInfo O JOIN O.lineOrderCollection L where O.deleted = 0 and year(O.created) = :year and month(O.created) = :month and DAY(O.created) = :day"
				+ " and O.status in ('finished_later', 'closed_later', 'finished', 'closed', 'send_bipper') and L.lineSuivi = 0 order by O.created desc");		
		query.setInteger("year", cal.get(Calendar.YEAR));
		query.setInteger("month", cal.get(Calendar.MONTH) + 1);
		query.setInteger("day", cal.get(Calendar.DAY_OF_MONTH));
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}
	
	
	
	
	/**
	 * Lister les commandes différées cloturées d'une liste de types 
	 * @return
	 */
	public List<OrderInfo> getClosedLaterOrders(List<String> types_order){
		if (!s.isOpen()) {
			openSession();
		}		
		
		String request_type_order = getRequestTypeOrder(types_order);
		String request_later_orders = getRequestLaterOrders();
		// Both fragments start with and, so their order does not matter; the type list is literal
		// text while the deferred fragment needs :status and :date bound.
		Query query = s.createQuery("select O from OrderInfo O where O.deleted = 0 " + request_later_orders + request_type_order);
		query.setString("status","closed_later");
		query.setTimestamp("date",getDatePreparation());
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}
	
	/**
	 * Lister les commandes cloturées
	 * @return
	 */
	public List<OrderInfo> getClosedOrders(){
		if (!s.isOpen()) {
			openSession();
		}
		// No date limit: every closed order still stored is returned.
		Query query = s.createQuery("select O from OrderInfo O where O.deleted = 0 and O.status = :status");
		query.setString("status","closed");
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}
	
	/**
	 * Recherche des commandes cloturées pour une date    
	 * @param myDate
	 * @param types_order
	 * @param first_result
	 * @param max_result
	 * @return
	 */
	public List<OrderInfo> getClosedOrdersByDate(Date myDate, List<String> types_order, int first_result, int max_result ){
		if (!s.isOpen()) {
			openSession();
		}
		//Conditions de la requête
		String request_type_order = getRequestTypeOrder(types_order);
		Calendar cal = Calendar.getInstance();		
		cal.setTime(myDate);
		Query query = s.createQuery("select O from OrderInfo O where O.deleted = 0 and O.status = :status and year(O.created) = :year and month(O.created) = :month and DAY(O.created) = :day "
				+ request_type_order + " order by O.created desc");
		query.setString("status", "closed");
		query.setInteger("year", cal.get(Calendar.YEAR));
		query.setInteger("month", cal.get(Calendar.MONTH) + 1);
		query.setInteger("day", cal.get(Calendar.DAY_OF_MONTH));
		// first_result is a zero-based offset: page 3 at 20 per page means first_result 40 and
		// max_result 20; getNumberClosedOrdersByDate gives the total under the same filter.
		query.setFirstResult(first_result);
		query.setMaxResults(max_result);		
		List<OrderInfo> list = query.list();
		s.close();
		return list;
	}
	
	/**
	 * supprimer les commandes
	 */
	public void deleteAllOrders(){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Removes every order row regardless of status or date.
			String hqlUpdate = "delete from OrderInfo";
			Transaction tx = session.beginTransaction();
			session.createQuery( hqlUpdate ).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * annuler les commandes
	 */
	public void cancelAllOrders(){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Only rows still at canceled = 0 change, so a second call updates nothing and earlier
			// sourceCancel values are kept.
			String hqlUpdate = "update OrderInfo O set O.canceled = 1, O.sourceCancel = 'screen' where O.canceled = 0 ";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).executeUpdate();
			tx.commit();
			session.close();
		}		
	}
	
	public void setOrderUpdateDate(Integer idOrder) {
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			Transaction tx = session.beginTransaction();
			Date now = new Date();

			// Stamps the order with the current time and Utils.token, which
			// getLastUpdatedOrderDate uses to leave the row out.
			Query q = session.createQuery("UPDATE OrderInfo o SET o.updatedAt = :updatedAt, o.tokenScreen = :tokenScreen WHERE o.id = :id");
			q.setParameter("id", idOrder);
			Date date_update = new Date();
			System.out.println("++++++++ date update : "+date_update);
			q.setParameter("updatedAt", new Date());
			q.setParameter("tokenScreen",Utils.token);

			// updatedRows is 0 when no order has this id; the value is only logged.
			int updatedRows = q.executeUpdate();

			System.out.println("Dao setOrderUpdateDate "+idOrder+"|"+now+"|n:"+updatedRows);
			tx.commit();
			session.close();
		}
	}

	public Date getLastUpdatedOrderDate() {
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			Transaction tx = session.beginTransaction();
			// Rows whose tokenScreen equals Utils.token are excluded, so the result is the newest
			// updatedAt among rows with another token or none.
			Query q = session.createQuery("SELECT MAX(o.updatedAt) as lastUpdatedAt FROM OrderInfo o where o.tokenScreen is null or o.tokenScreen <> :tokenScreen");
			q.setParameter("tokenScreen",Utils.token);
			Object o = q.getSingleResult();
			tx.commit();
			session.close();
			// MAX over no matching rows yields null, which is returned as is, as it is when
			// sessionFactory is null.
			if (o!=null) {
				return (Date) o;
			}
		}
		return null;
	}
	
	public void deleteOldOrders(Date date){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Strictly before date; the screen item, screen line and supplement cleanups find
			// their rows by joining up to these orders, so they have to run first or their
			// subqueries match nothing.
			String hqlUpdate = "delete from OrderInfo O where O.created < :date ";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).setParameter("date", date).executeUpdate();
			tx.commit();
			session.close();
		}
		
	  }
	
	/**
	 * supprimer une commande d'id idOrder
	 * @param idOrder
	 */
	public void deleteOrder(int idOrder){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// As with deleteOldOrders, the screen item, screen line and supplement deletes for
			// this id must run before this one.
			String hqlUpdate = "delete from OrderInfo O where O.id = :idOrder ";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).setParameter("idOrder", idOrder).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * changer le status dressage d'une commande
	 * @param idOrder
	 */
	public void changeStatusDressage(int idOrder){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Only ever sets the flag to 1, so repeating the call changes nothing.
			String hqlUpdate = "update OrderInfo O set O.dressageCooking = 1 where O.id = :idOrder ";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).setInteger("idOrder", idOrder).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * supprimer tous les screenItem
	 */
	public void deleteAllScreenItem(){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Acts on ScreenItemNew, not OrderInfo, and deletes every row without condition.
			String hqlUpdate = "delete from ScreenItemNew";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * supprimer tous les screenItem (commandes doléances)
	 * @param date
	 */
	public void deleteOldScreenItem(Date date){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Items are matched by walking Item to its line and then to the order, keeping orders
			// created before date.
			String hqlUpdate = "delete from ScreenItemNew SC WHERE SC.idItem IN (select I from Item I JOIN I.idLine L JOIN L.idOrder O where O.created < :date)";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).setParameter("date", date).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * supprimer tous les screenItem d'une commande
	 * @param idOrder
	 */
	public void deleteScreenItem(int idOrder){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Same walk from Item to line to order, keeping only the order with this id.
			String hqlUpdate = "delete from ScreenItemNew SC WHERE SC.idItem IN (select I from Item I JOIN I.idLine L JOIN L.idOrder O where O.id = :idOrder)";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).setParameter("idOrder", idOrder).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	//----------------------------------------------------------------------------------
	//-------------------------------- PRIVATE METHOD --------------------------------
	//---------------------------------------------------------------------------------
	
	private String getRequestTypeOrder(List<String> types_order) {
		// Example: ["A", "B"] gives " and O.type in ('A','B') "; null or empty gives an empty
		// string and the query stays unfiltered by type.
		String request_type_order = types_order != null && !types_order.isEmpty() ? " and O.type in (" : "";
		if (types_order != null && !types_order.isEmpty()) {
			String[] tab_type_order = new String[types_order.size()];
			int i = 0;
			for (String type_order : types_order) {
				// les apostrophes sont doublées pour rester dans le littéral HQL
				tab_type_order[i] = "'" + String.valueOf(type_order).replace("'", "''") + "'";
				i++;
			}
			String text_type_order = String.join(",", tab_type_order);
			request_type_order +=  text_type_order + ") ";
		}
		return request_type_order;
	}
	
	/**
	 * Renvoi la requête de la date de préparation
	 * @return
	 */
	private String getRequestDeliveryDate() {
		// Keeps orders with no delivery date or one due by :date; every caller must bind date,
		// here always to getDatePreparation.
		return " and (O.delivery_date  is null or O.delivery_date <= :date) ";
	}
	
	/**
	 * Calcule la date limite de livraison : maintenant plus le temps de préparation
	 * @return
	 */
	private Date getDatePreparation() {
		Calendar calendar = Calendar.getInstance();
		// Example: with PREPARATION_TIME 20 and now 12:00 the cutoff is 12:20; it is recomputed on
		// each call.
		calendar.add(Calendar.MINUTE, Utils.PREPARATION_TIME);
		Date date = calendar.getTime();
		System.out.println("++++++++++++ Utils.PREPARATION_TIME : "+Utils.PREPARATION_TIME);
		System.out.println("++++++++++ date preparation : "+date);
		return date;
	}
	
	/**
	 * Renvoi la requête des commandes différées
	 * @return
	 */
	private String getRequestLaterOrders() {
		// Needs both :status and :date bound; its date test is the exact opposite of the one in
		// getRequestDeliveryDate.
		return " and ( O.status = :status or (O.delivery_date  is not null and O.delivery_date > :date)) ";
	}
	
	/**
	 * Renvoi la requête des commandes différées pour la vue ligne
	 * @return
	 */
	private String getRequestLaterOrdersByLines() {
		// Tests L.timeServed instead of a status, so it only fits queries that join lines as L,
		// and it binds only :date.
		return " and ( L.timeServed = 'later' or (O.delivery_date  is not null and O.delivery_date > :date)) ";
	}
	
	/**
	 * Date de la dernière mise à jour
	 * @return
	 */
	public Date getLastUpdatedOrderDateWithoutFilter() {
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			Transaction tx = session.beginTransaction();
			// Same maximum as getLastUpdatedOrderDate but over every order, whatever its
			// tokenScreen.
			Query q = session.createQuery("SELECT MAX(o.updatedAt) as lastUpdatedAt FROM OrderInfo o");
			Object o = q.getSingleResult();
			tx.commit();
			session.close();
			if (o!=null) {
				return (Date) o;
			}
		}
		return null;
	}
	
	/**
	 * Nombre de commandes cloturées pour une date
	 * @param myDate
	 * @param types_order
	 * @return
	 */
	public long getNumberClosedOrdersByDate(Date myDate, List<String> types_order){
		if (!s.isOpen()) {
			openSession();
		}
		//Conditions de la requête
		String request_type_order = getRequestTypeOrder(types_order);
		Calendar cal = Calendar.getInstance();		
		cal.setTime(myDate);
		Query query = s.createQuery("select count(O) from OrderInfo O where O.deleted = 0 and O.status = :status and year(O.created) = :year and month(O.created) = :month and DAY(O.created) = :day "
				+ request_type_order);
		query.setString("status", "closed");
		query.setInteger("year", cal.get(Calendar.YEAR));
		query.setInteger("month", cal.get(Calendar.MONTH) + 1);
		query.setInteger("day", cal.get(Calendar.DAY_OF_MONTH));		
		// count returns a Long; unboxing it gives the number of orders matching
		// getClosedOrdersByDate's filter for that day, without paging.
		long result = (Long) query.uniqueResult();
		s.close();
		return result;
	}
	
}
