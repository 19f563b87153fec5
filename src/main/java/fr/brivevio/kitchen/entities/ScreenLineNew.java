/*
 * Maps one row of SCREEN_LINE: the status of one order line on one kitchen screen. Both links are
 * required foreign keys, so each row ties exactly one LineOrder to one ScreenNew. The same line
 * can appear once per screen, each time with its own status. clone gives a shallow copy that
 * shares the referenced line and screen.
 */
package fr.brivevio.kitchen.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * State of a line on a kitchen screen
 */
@Entity
@Table(name = "SCREEN_LINE")
public class ScreenLineNew implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @JoinColumn(name = "ID_LINE", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private LineOrder idLine;
    @JoinColumn(name = "ID_SCREEN", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private ScreenNew idScreen;
    @Column(name = "STATUS")
    private String status;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public LineOrder getIdLine() {
        return idLine;
    }

    public void setIdLine(LineOrder idLine) {
        this.idLine = idLine;
    }

    public ScreenNew getIdScreen() {
        return idScreen;
    }

    public void setIdScreen(ScreenNew idScreen) {
        this.idScreen = idScreen;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Reached only if the class were not Cloneable; the caller then gets null.
            return null;
        }
    }
}
