package com.eltavan.uartservice;

interface MyUartService {
    int sendData(int data);
}
