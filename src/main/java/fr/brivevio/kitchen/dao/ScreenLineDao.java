/*
 * Reads and deletes ScreenLineNew rows, which tie order lines to screens. The reader calls
 * openSession when s is not open and closes s before returning. Each delete runs one bulk
 * statement in its own transaction on the factory's current session, and does nothing when
 * sessionFactory is null.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.ScreenLineNew;
import fr.brivevio.kitchen.utils.Utils;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class ScreenLineDao extends AbstractDao<ScreenLineNew> {

	@Override
	protected Class<ScreenLineNew> classType() {
		return ScreenLineNew.class;
	}
	
	

	public List<ScreenLineNew> getScreensLine(int idLine) {
		if (!s.isOpen()) {
			openSession();
		}
		String request_screens_numbers = Utils.getRequestNumberScreen(Utils.screens_numbers);
		// Joining idScreen as SC lets the Utils fragment restrict screens; DISTINCT_ROOT_ENTITY
		// removes any duplicate rows the join produces.
		Query query = s.createQuery("select S from ScreenLineNew S JOIN S.idScreen SC where "
				+ " S.idLine = :idLine " + request_screens_numbers);
		query.setInteger("idLine", idLine);
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<ScreenLineNew> list = query.list();
		s.close();
		return list;
	}
	
	/**
	 * supprimer tous les screenLine
	 */
	public void deleteAllScreenLine(){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Deletes every screen line without condition.
			String hqlUpdate = "delete from ScreenLineNew";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * supprimer tous les screenLine (pour les commandes doléances)
	 * @param date
	 */
	public void deleteOldScreenLine(Date date){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Lines are found through LineOrder joined to its order, so this must run before those
			// orders are deleted.
			String hqlUpdate = "delete from ScreenLineNew S1 WHERE S1.idLine IN (select L from LineOrder  L JOIN L.idOrder O where O.created < :date)";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).setParameter("date", date).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * supprimer tous les screenLine d'une commande
	 * @param idOrder
	 */
	public void deleteScreenLine(int idOrder){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Same subquery keyed on one order id; it must run before deleteOrder for that id.
			String hqlUpdate = "delete from ScreenLineNew S1 WHERE S1.idLine IN (select L from LineOrder  L JOIN L.idOrder O where O.id = :idOrder)";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).setParameter("idOrder", idOrder).executeUpdate();
			tx.commit();
			session.close();
		}
	}

}
