/*
 * Holds a profile's code, its name and a validity window given by a start date and an end date,
 * and lets Android pass it between components inside a Parcel. writeToParcel and the Parcel
 * constructor must handle the four fields in the same order: the two strings first, then the two
 * dates as serialized objects.
 */
package com.zaltetro.bitsdk.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Perfil implements Parcelable {

    public String code;
    public String nombre;
    public Date fechaValidezInicio;
    public Date fechaValidezFinal;

    public Perfil() {
        super();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If either side is
     * reordered, every later value lands in the wrong field.
     */
    public Perfil(Parcel in) {
        code = in.readString();
        nombre = in.readString();
        fechaValidezInicio = (Date) in.readSerializable();
        fechaValidezFinal = (Date) in.readSerializable();
    }

    /**
     * Lets the framework, and Tarjeta's readList through Perfil's class loader, rebuild Perfil
     * objects and arrays. It must stay public, static and named CREATOR.
     */
    public static final Creator<Perfil> CREATOR = new Creator<Perfil>() {
        @Override
        public Perfil createFromParcel(Parcel in) {
            return new Perfil(in);
        }

        @Override
        public Perfil[] newArray(int size) {
            return new Perfil[size];
        }
    };

    public String getCode() {
        return code;
    }

    public Date getFechaValidezFinal() {
        return fechaValidezFinal;
    }

    public Date getFechaValidezInicio() {
        return fechaValidezInicio;
    }

    public String getNombre() {
        return nombre;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFechaValidezFinal(Date fechaValidezFinal) {
        this.fechaValidezFinal = fechaValidezFinal;
    }

    public void setFechaValidezInicio(Date fechaValidezInicio) {
        this.fechaValidezInicio = fechaValidezInicio;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return "Perfil{" +
                "code='" + code + '\'' +
                ", nombre='" + nombre + '\'' +
                ", fechaValidezInicio=" + fechaValidezInicio +
                ", fechaValidezFinal=" + fechaValidezFinal +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(code);
        parcel.writeString(nombre);
        // Dates go through Java serialization, so the matching reads cast the result of
        // readSerializable back to Date.
        parcel.writeSerializable(fechaValidezInicio);
        parcel.writeSerializable(fechaValidezFinal);
    }
}
